/*
 * Finds bicyclo stereo descriptors for the substituents of bridged two-ring systems and stores
 * them per substituent atom. calculateDescriptors must run first: it works on the graph union,
 * turns qualifying pairs of SSSR rings into BicycloSystem records with two bridgeheads and
 * candidate stereo atoms, splits each system into three sides, and derives a stereo value per
 * substituent. In 2D the value comes from wedges and drawing geometry, in 3D from plane equations;
 * below 2D it only gathers descriptors already stored on the atoms. getLocalDescriptors returns
 * the raw map, while getDescriptors returns a filtered copy that drops descriptors whose two
 * bridges have equal invariants.
 */
package beldetia.calculations.stereo;

import beldetia.calculations.clean.Clean2D;
import beldetia.common.util.IntVector;
import beldetia.core.util.GeomUtil;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Keeps per-run state in fields, so each calculateDescriptors call replaces the graph, invariants
 * and descriptor map. The constants below are the stored stereo values; 0 is used internally to
 * mean that no descriptor is created.
 */
public class BicycloStereoRecognizer {

    /**
     * Two bridging atoms have the same value iff they are on the same side of
     * the linker atoms axis.
     */
    private static final int STEREO_PARALLEL = 0x4;

    /**
     * Two bridging atoms have different values iff they are on the opposite
     * sides of the linker atoms axis.
     */
    private static final int STEREO_ANTIPARALLEL = 0x5;

    /**
     * Stereo information is explicitly defined by wedges on the bonds between
     * the linker atoms and bridging atoms.
     */
    private static final int STEREO_EXPLICIT = 0x6;

    /**
     * Graph union of the molecule given to calculateDescriptors; every atom index used in this
     * class refers to it.
     */
    private MoleculeGraph unionGraph = null;
    /**
     * Per-atom graph invariants from getGrinv with option 2; findStereoCenters compares them to
     * tell whether a candidate's two substituents differ.
     */
    private int[] atomInvariants = null;
    /**
     * Atom sets of the SSSR rings, indexed like the SSSR array, so the ring indices in a
     * BicycloSystem can look them up.
     */
    private BitSet[] ringAtomSets = null;

    /**  The descriptors found so far. (int atomIndex) => BicycloStereoDescriptor[] */
    private HashMap atomDescriptors = null;
    /** Ring systems containing bicyclo stereo center (BicycloSystem) */
    private ArrayList bicycloSystems = null;


    /**
     * Determines the bicyclo stereo descriptors for the given molecule. 
     */
    public void calculateDescriptors(MoleculeGraph molGraph) {
        // Everything below reads this one graph, so its ring, neighbor and invariant arrays share
        // one atom numbering.
        unionGraph = molGraph.getGraphUnion();
        atomInvariants = new int[unionGraph.getAtomCount()];
        unionGraph.getGrinv(atomInvariants, 2);
        atomDescriptors = new HashMap();
        // Below two dimensions the geometry is not used: descriptors already attached to the atoms
        // are copied into the map, and no ring systems are built.
        if (unionGraph.getDim() < 2) {
            collectAtomDescriptors();
            return;
        }
        // Must run before the loop, because it fills bicycloSystems and ringAtomSets, which
        // computeSystemDescriptors reads.
        buildRingSystems();
        // No ring pair passed the filter, so the descriptor map stays empty.
        if (bicycloSystems.size() ==  0) {
            return;
        }
        // ctab[i] lists the neighbor indices of atom i; later steps pair its entries with the
        // atom's bonds by position.
        int[][] ctab = unionGraph.getCtab();
        for (int i = 0; i < bicycloSystems.size(); ++i) {
            BicycloSystem system = (BicycloSystem) bicycloSystems.get(i);
            computeSystemDescriptors(ctab, system);
        }
    }
    
    
    /**
     * Tests every unordered pair of SSSR rings (i < j), so n rings give n*(n-1)/2 tests; for
     * example, 3 rings give 3 tests. Each pair that passes becomes its own BicycloSystem, so one
     * ring can appear in several systems.
     */
    private void buildRingSystems() {
        bicycloSystems = new ArrayList();
        int atomCount = unionGraph.getAtomCount();
        int[][] sssr = unionGraph.getSSSR();
        int ringCount = sssr.length;
        ringAtomSets = toBitSets(atomCount, sssr);
        for (int i = 0; i < ringCount; ++i) {
            BitSet remaining = ringAtomSets[i];
            for (int j = i + 1; j < ringCount; ++j) {
                tryAddBicycloSystem(i, remaining, j, ringAtomSets[j]);
            }
        }
    }

    private void tryAddBicycloSystem(int i, BitSet firstRing, int j,
            BitSet secondRing) {
        int atomCount = unionGraph.getAtomCount();
        BitSet symmetricDifference = new BitSet(atomCount);
        BitSet intersection = new BitSet(atomCount);
        // The working sets are cleared and refilled from the ring sets, so xor and and never alter
        // the shared ringAtomSets entries.
        copyBits(symmetricDifference, firstRing);
        symmetricDifference.xor(secondRing);
        copyBits(intersection, firstRing);
        intersection.and(secondRing);
        // Keeps only bridged pairs: at least three shared atoms and at most seven unshared ones.
        // Five-membered rings {1,2,3,4,7} and {1,4,5,6,7} share {1,4,7} and leave {2,3,5,6}
        // unshared, which gives 3 and 4, so the pair is kept. Two rings sharing only one bond have
        // an intersection of 2 and are skipped.
        if ((intersection.cardinality() <= 2) || (symmetricDifference.cardinality() >= 8)) {
            return;
        }
        BicycloSystem system = new BicycloSystem();
        system.firstRingIndex = i;
        system.secondRingIndex = j;
        // Records the bridgeheads in system and returns the atoms of both rings without them;
        // candidate stereo atoms are searched in that set.
        BitSet center = findBridgeheads(firstRing, secondRing, system,
                symmetricDifference, intersection);
        system.bridgeAtoms = findStereoCenters(center, system);
        bicycloSystems.add(system);
    }

    /**
     * Makes dest hold exactly src's bits while keeping dest's own object.
     */
    private void copyBits(BitSet dest, BitSet src) {
        dest.clear();
        dest.or(src);
    }

    /**
     * Converts each ring's list of atom indices into a BitSet sized for the whole graph; a
     * repeated index collapses to one bit.
     */
    private static BitSet[] toBitSets(int atomCount, int[][] rings) {
        int count = rings.length;
        BitSet[] ringAtomSets = new BitSet[count];
        for (int i = 0; i < count; ++i) {
            int[] atoms = rings[i];
            int atomNum = atoms.length;
            BitSet bits = new BitSet(atomCount);
            for (int j = 0; j < atomNum; j++) {
                bits.set(atoms[j]);
            }
            ringAtomSets[i] = bits;
        }
        return ringAtomSets;
    }

    /**
     * Determines the bridgehead atoms of the ring systems.
     * @return the union of the rings' atoms excluding the bridgehead atoms
     */
    private BitSet findBridgeheads(BitSet ring1Atoms, BitSet ring2Atoms,
            BicycloSystem system, BitSet uncommonAtoms, BitSet commonAtoms) {
        // Starts from the union of both rings and removes each bridgehead as it is found, which
        // leaves the non-bridgehead atoms of the system.
        BitSet uncommonAtomsExceptHeads = new BitSet();
        uncommonAtomsExceptHeads.or(ring1Atoms);
        uncommonAtomsExceptHeads.or(ring2Atoms);
        int[][] ctab = unionGraph.getCtab();
        int bridgeheadCount = 0;
        // A shared atom is a bridgehead when one of its neighbors lies in only one of the two
        // rings, that is, where the shared path branches into the unshared bridges.
        for (int i = commonAtoms.nextSetBit(0); i >= 0; i = commonAtoms.nextSetBit(i + 1)) {
            int[] nbrs = ctab[i];
            for (int j = 0; j < nbrs.length; ++j) {
                int nbr = nbrs[j];
                if (!commonAtoms.get(nbr) && uncommonAtoms.get(nbr)) {
                    // A third such shared atom aborts the pair, and the exception propagates out
                    // of calculateDescriptors.
                    if (bridgeheadCount >= 2) {
                        throw new RuntimeException(
                                "More than two bridgehead found");
                    }
                    uncommonAtomsExceptHeads.clear(i);
                    // Shared atoms are visited in ascending index order; the first bridgehead
                    // found goes to bridgehead2 and the second to bridgehead1. A field stays -1 if
                    // fewer than two bridgeheads are found.
                    if (bridgeheadCount == 1) {
                        system.bridgehead1 = i;
                    } else {
                        system.bridgehead2 = i;
                    }
                    ++bridgeheadCount;
                    // One qualifying neighbor is enough, so each shared atom is counted at most
                    // once.
                    break;
                }
            }
        }
        return uncommonAtomsExceptHeads;
    }

    /**
     * Determines which of the linker atoms are stereo centers.
     */
    private int[] findStereoCenters(BitSet center, BicycloSystem system) {
        // For each non-bridgehead atom of the system, collects the invariants of its substituents
        // outside the system and keeps the atom when the first two differ.
        IntVector centerAtoms = new IntVector();
        for (int i = center.nextSetBit(0); i >= 0; i = center.nextSetBit(i + 1)) {
            MolAtom atom = unionGraph.getAtom(i);
            int bondCount = atom.getBondCount();
            // Only atoms with three or four bonds are considered as centers.
            if (bondCount <= 2 || 4 < bondCount) {
                continue;
            }
            // Integer.MIN_VALUE marks "no substituent". One heavy substituent leaves the second
            // value at MIN_VALUE, so the atom qualifies; with no heavy substituent both values
            // stay equal and the atom is excluded.
            int firstBridgeAtom = Integer.MIN_VALUE;
            int secondBridgeAtom = Integer.MIN_VALUE;
            boolean first = true;
            for (int j = 0; j < bondCount; j++) {
                MolAtom ligand = atom.getLigand(j);
                // Plain hydrogens, as defined by isHydrogen, are not counted as substituents.
                if (isHydrogen(ligand)) {
                    continue;
                }
                int ligandIndex = unionGraph.indexOf(ligand);
                // Neighbors inside the ring system, bridgeheads included, are not substituents.
                if(isSystemAtom(ligandIndex, center, system)){
                    continue;
                }
                if (first) {
                    firstBridgeAtom = atomInvariants[ligandIndex];
                    first = false;
                } else {
                    secondBridgeAtom = atomInvariants[ligandIndex];
                }
            }
            // Two substituents with equal invariants make the atom unqualified. If more than two
            // substituents qualify, the last one seen is the one compared.
            if (firstBridgeAtom != secondBridgeAtom) {
                centerAtoms.add(i);
            }
        }
        return centerAtoms.toArray();
    }

    /**
     * True for any ring atom of the system: a member of the non-bridgehead set or either
     * bridgehead.
     */
    private boolean isSystemAtom(int index, BitSet center,
            BicycloSystem system) {
        return center.get(index) ||
               system.bridgehead1 == index ||
               system.bridgehead2 == index;
    }

    /**
     * For one system, builds the three sides, their vectors from the bridgehead midpoint, the side
     * flags and, in 3D, the plane equations once, then assigns descriptors for every candidate
     * atom collected earlier.
     */
    private void computeSystemDescriptors(int[][] ctab,
            BicycloSystem system) {
        /**
         * Vectors from the midpoint of the bridgeheads to the centroids of the
         * three sides of the bicyclo system.
         */
        DPoint3[] sideVectors = new DPoint3[3];
        int ring1Index = system.firstRingIndex;
        int ring2Index = system.secondRingIndex;
        BitSet ring1Atoms = ringAtomSets[ring1Index];
        BitSet ring2Atoms = ringAtomSets[ring2Index];
        int bridgehead1Index = system.bridgehead1;
        int bridgehead2Index = system.bridgehead2;
        // Union of both rings with the bridgeheads included; assignDescriptors uses it to skip
        // neighbors inside the system.
        BitSet systemAtoms = new BitSet();
        systemAtoms.or(ring1Atoms);
        systemAtoms.or(ring2Atoms);
        // Sides 0 and 1 are the atoms unique to each ring; side 2 is the shared bridge without the
        // bridgeheads.
        BitSet[] sideSets = createSideSets(bridgehead1Index, bridgehead2Index,
                ring1Atoms, ring2Atoms);
        DPoint3 center = midpoint(bridgehead1Index, bridgehead2Index);

        // Calculate the side vectors' components to the midpoint.
        for (int i = 0; i < sideVectors.length; i++) {
            // Each side vector points from the bridgehead midpoint to the centroid of that side's
            // atoms.
            sideVectors[i] = centroid(sideSets[i]);
            sideVectors[i].subtract(center);
        }
        // Reorders the sides and their vectors together, so from here on side indices follow the
        // sorted order rather than ring order.
        sortByLength(sideSets, sideVectors);
        // The atom arrays are built after sorting so that they stay aligned with sideSets and
        // sideVectors.
        MolAtom[][] sides = toAtomArrays(sideSets);

        // In 2D this may replace one entry of sideVectors with the bridgehead-to-bridgehead
        // vector, so it must run before the vectors are used below.
        boolean[] flat = getBridgeFlags(sideSets, bridgehead1Index,
                bridgehead2Index, sideVectors);
        // create the plane equations (dim>2).
        double[][] coefficients = (unionGraph.getDim()>2) ? 
                computePlaneEquations(sideVectors, center, bridgehead1Index, bridgehead2Index) : new double[sideVectors.length][];
        // These are the ring atoms of the system that are stereo centers.
        int[] linkerAtoms = system.bridgeAtoms;
        // Candidates are handled independently using the shared per-system data. In 2D,
        // coefficients holds only null rows, and the 2D path never reads them.
        for (int i = 0; i < linkerAtoms.length; i++) {
            int stereoAtom = linkerAtoms[i];
            int[] neighbors = ctab[stereoAtom];
            assignDescriptors(flat, sides, sideSets, sideVectors,
                    stereoAtom, neighbors, systemAtoms, coefficients);
        }

    }

    /**
     * For each side, fits a plane a*x+b*y+c*z+1=0 through the two bridgehead positions and that
     * side vector, all taken relative to the midpoint. It uses Cramer's rule: the determinant of
     * the three points is the denominator, and planeNormalComponent gives the determinants with
     * one column replaced by ones, negated because the right-hand side is -1.
     */
    private double[][] computePlaneEquations(DPoint3[] sideVectors,
            DPoint3 center, int bridgehead1Index, int bridgehead2Index) {
        double[][] coefficients;
        coefficients = new double[sideVectors.length][];
        for (int i = 0; i < coefficients.length; i++) {
            // Bridgehead positions are re-read and shifted to the midpoint on every pass, so they
            // share the origin of the side vectors.
            DPoint3 coord0 = unionGraph.getAtom(bridgehead1Index).getLocation();
            coord0.subtract(center);
            DPoint3 coord1 = unionGraph.getAtom(bridgehead2Index).getLocation();
            coord1.subtract(center);
            DPoint3 coord2 = sideVectors[i];
            double denominator = tripleProduct(coord0, coord1, coord2);
            double a = -1.0 / denominator * planeNormalComponent(coord0, coord1,
                    coord2, 0);
            double b = -1.0 / denominator * planeNormalComponent(coord0, coord1,
                    coord2, 1);
            double c = -1.0 / denominator * planeNormalComponent(coord0, coord1,
                    coord2, 2);
            // The constant term is fixed at 1, and planeDistance adds element 3 directly.
            coefficients[i] = new double[] { a, b, c, 1.0 };
        }
        return coefficients;
    }

    /**
     * Determinant of the 3x3 matrix whose rows are the three vectors (the scalar triple product),
     * expanded term by term.
     */
    private double tripleProduct(DPoint3 vector1, DPoint3 vector2, DPoint3 vector3) {
        return vector1.x * vector2.y * vector3.z + vector1.y * vector2.z
                * vector3.x + vector1.z * vector2.x * vector3.y - vector3.x
                * vector2.y * vector1.z - vector3.y * vector2.z * vector1.x
                - vector3.z * vector2.x * vector1.y;
    }

    /**
     * Determinant of the 3x3 matrix with the three vectors as rows after the requested column (0 =
     * x, 1 = y, anything else = z) is replaced by ones.
     */
    private double planeNormalComponent(DPoint3 vector1, DPoint3 vector2,
            DPoint3 vector3, int component) {
        if (component == 0) {
            return vector2.y * vector3.z + vector1.y * vector2.z + vector1.z
                    * vector3.y - vector2.y * vector1.z - vector3.y * vector2.z
                    - vector3.z * vector1.y;
        } else if (component == 1) {
            return vector1.x * vector3.z + vector2.z * vector3.x + vector1.z
                    * vector2.x - vector3.x * vector1.z - vector2.z * vector1.x
                    - vector3.z * vector2.x;
        } else {
            return vector1.x * vector2.y + vector1.y * vector3.x + vector2.x
                    * vector3.y - vector3.x * vector2.y - vector3.y * vector1.x
                    - vector2.x * vector1.y;
        }
    }

    /**
     * Copies each atom's stored descriptor array into the map under the atom index; atoms without
     * descriptors get no entry.
     */
    private void collectAtomDescriptors() {
        for (int i = 0; i < unionGraph.getAtomCount(); i++) {
            MolAtom atom = unionGraph.getAtom(i);
            BicycloStereoDescriptor[] descriptors = atom.getBicycloStereo();
            if (descriptors == null) {
                continue;
            }
            atomDescriptors.put(i, descriptors);
        }
    }

    /**
     * Marks every side for 3D input and for 2D layouts that pass isFlat; otherwise the wedges and
     * the layout decide.
     */
    private boolean[] getBridgeFlags(BitSet[] sets, int bridgehead1Index, int bridgehead2Index,
            DPoint3[] vectorComponents) {
        if (unionGraph.getDim() > 2) {
            return new boolean[] { true, true, true };
        }
        if (isFlat(vectorComponents)) {
            return new boolean[] { true, true, true };
        }
        // The bridgehead indices are passed in swapped order, so inside computeBridgeFlags
        // bridgehead1Index is system.bridgehead2; this sets the direction of the replacement
        // vector there.
        return computeBridgeFlags(sets, bridgehead2Index, bridgehead1Index, vectorComponents);
    }

    /**
     * Returns one flag per side. At most one side is marked unless all three are, and the marked
     * side's vector is replaced by the bridgehead axis.
     */
    private boolean[] computeBridgeFlags(BitSet[] sets, int bridgehead1Index,
            int bridgehead2Index, DPoint3[] vectorComponents) {
        int[][] ctab = unionGraph.getCtab();
        // These lists hold side indices 0..2: list 0 for sides reached by a bond with flag value
        // 16, list 1 for flag value 32, and list 2 for unwedged sides, which are filled later.
        IntVector[] stereoAtoms = { new IntVector(), new IntVector(),
                new IntVector() };
        // Both bridgeheads write into the same lists, so a side wedged one way from one bridgehead
        // and the other way from the second is detected as a conflict.
        collectBondSides(sets, stereoAtoms, ctab[bridgehead1Index], unionGraph
                .getAtom(bridgehead1Index));
        if (!collectBondSides(sets, stereoAtoms, ctab[bridgehead2Index], unionGraph
                .getAtom(bridgehead2Index))) {
            // If the bond to the valley has a different wedge than it has on
            // the heads, then the center is non-stereogenic.
            return new boolean[] { false, false, false };
        }
        // Counts wedged sides, not bonds.
        int stereoBondCount = stereoAtoms[0].size() + stereoAtoms[1].size();
        if (stereoBondCount == 0) {
            // without any explict definition, we place the valley the most
            // distant from the two bridgeheads and check if it is possible.
            int anchor;
            ArrayList sideBonds0;
            ArrayList sideBonds1;
            ArrayList sideBonds2;
            int side0 = 0;
            int side1 = 1;
            int side2 = 2;
            // Pairwise 2D distances between the tips of the three side vectors. The anchor is the
            // side outside the most distant pair; for example, if sides 1 and 2 are farthest
            // apart, the anchor is side 0. Ties go to the earlier branch.
            double distSq01 = vectorComponents[side0].distance2D(vectorComponents[side1]);
            double distSq02 = vectorComponents[side0].distance2D(vectorComponents[side2]);
            double distSq12 = vectorComponents[side1].distance2D(vectorComponents[side2]);
            if ((distSq12 >= distSq01) && (distSq12 >= distSq02)) {
                anchor = 0;
                sideBonds0 = collectRingBonds(bridgehead1Index, bridgehead2Index, sets[0]);
                sideBonds1 = collectRingBonds(bridgehead1Index, bridgehead2Index, sets[1]);
                sideBonds2 = collectRingBonds(bridgehead1Index, bridgehead2Index, sets[2]);
            } else if ((distSq02 >= distSq01) && (distSq02 >= distSq12)) {
                anchor = 1;
                sideBonds0 = collectRingBonds(bridgehead1Index, bridgehead2Index, sets[1]);
                sideBonds1 = collectRingBonds(bridgehead1Index, bridgehead2Index, sets[0]);
                sideBonds2 = collectRingBonds(bridgehead1Index, bridgehead2Index, sets[2]);
            } else {
                anchor = 2;
                sideBonds0 = collectRingBonds(bridgehead1Index, bridgehead2Index, sets[2]);
                sideBonds1 = collectRingBonds(bridgehead1Index, bridgehead2Index, sets[0]);
                sideBonds2 = collectRingBonds(bridgehead1Index, bridgehead2Index, sets[1]);
            }
            // Each side's bond list includes its bonds to the bridgeheads; bonds that share an
            // atom are not counted as crossing.
            boolean crossing01 = hasCrossingBonds(sideBonds0, sideBonds1);
            boolean crossing12 = hasCrossingBonds(sideBonds1, sideBonds2);
            boolean crossing02 = hasCrossingBonds(sideBonds0, sideBonds2);
            // Only a drawing without crossing bonds lets the anchor act as the wedged side. With a
            // crossing, no side is added, all three end up unwedged, and the method returns all
            // true.
            if (!crossing01 && !crossing12 && !crossing02) {
                stereoAtoms[0].add(anchor);
            }
        }
        // Afterwards each side index 0..2 is in exactly one of the three lists.
        fillUnassignedSide(stereoAtoms);

        // One side wedged up, one wedged down and one without wedge:
        // the center is non-stereogenic.
        if (stereoAtoms[0].size() == 1 && stereoAtoms[1].size() == 1
                && stereoAtoms[2].size() == 1) {
            return new boolean[] { false, false, false };
        }
        boolean[] stereo = { false, false, false };
        // The first list holding exactly one side marks that side. For example, wedges toward
        // sides 0 and 1 with the same flag value give lists {0,1}, {} and {2}, so side 2 is marked
        // and its vector becomes the vector from system.bridgehead1 to system.bridgehead2.
        for (int i = 0; i < stereoAtoms.length; i++) {
            IntVector side = stereoAtoms[i];
            if (side.size() == 1) {
                stereo[side.get(0)] = true;
                // replace the side's vector with the vector between the bridgeheads
                vectorComponents[side.get(0)] = vectorBetween(unionGraph
                        .getAtom(bridgehead2Index), unionGraph.getAtom(bridgehead1Index));
                return stereo;
            }
        }
        // Reached when no list has exactly one side; all three unwedged marks every side, while
        // other combinations, such as all three wedged with the same flag value, mark none.
        if (stereoAtoms[2].size() == 3) {
            return new boolean[] { true, true, true };
        }
        return new boolean[] { false, false, false };
    }

    /**
     * If only two bridge-sides have a wedge bridge, then the third is 
     * determined to not have it. This routine sets it.
     */
    private static void fillUnassignedSide(IntVector[] stereoBridges) {
        // Visits all three side indices, so for example lists {1} and {} add 0 and 2 to list 2.
        for (int j = 0; j < 3; j++) {
            if (!stereoBridges[0].contains(j) && !stereoBridges[1].contains(j)){
                stereoBridges[2].add(j);
            }
        }
    }

    /**
     * Scans one bridgehead's bonds and records which sides its flagged bonds lead into. It returns
     * false as soon as a side would get both flag values, leaving the lists partly filled.
     */
    private boolean collectBondSides(BitSet[] sets, IntVector[] stereoSides,
            int[] ctabLine, MolAtom atom) {
        for (int bondIdx = 0; bondIdx < ctabLine.length; ++bondIdx) {
            // Relies on the atom's bonds and ctabLine sharing one order, so bond bondIdx leads to
            // ctabLine[bondIdx]. Only the two stereo flag bits are kept; values 16 and 32 are
            // recorded, while 0 and 48 leave the side unrecorded.
            int parity = atom.getBond(bondIdx).getFlags() & 0x30;
            int side = -1;
            int atomIdx = ctabLine[bondIdx];
            if (sets[0].get(atomIdx)) {
                side = 0;
            } else if (sets[1].get(atomIdx)) {
                side = 1;
            } else if (sets[2].get(atomIdx)) {
                side = 2;
            }
            // Neighbors outside all three sides, such as the other bridgehead or substituents, are
            // ignored.
            if (side < 0) {
                continue;
            }
            if (parity == 16) {
                if (stereoSides[1].contains(side)) {
                    return false;
                }
                // A side is stored at most once per list.
                if (!stereoSides[0].contains(side)) {
                    stereoSides[0].add(side);
                }
            } else if (parity == 32) {
                if (stereoSides[0].contains(side)) {
                    return false;
                }
                if (!stereoSides[1].contains(side)) {
                    stereoSides[1].add(side);
                }
            }
        }
        return true;
    }

    /**
     * True if any bond of the first list crosses any bond of the second list in the 2D layout, as
     * judged by Clean2D.crossing.
     */
    private boolean hasCrossingBonds(ArrayList primaryBonds,
            ArrayList secondaryBonds) {
        for (Iterator bondIt = primaryBonds.iterator(); bondIt.hasNext();) {
            MolBond primaryBond = (MolBond) bondIt.next();
            for (Iterator secondaryBondIt = secondaryBonds.iterator(); secondaryBondIt
                    .hasNext();) {
                MolBond secondaryBond = (MolBond) secondaryBondIt.next();
                // Bonds that share an atom meet at that atom, which must not count as a crossing.
                if (Clean2D.hasCommonAtom(primaryBond, secondaryBond)){
                    continue; 
                }
                if (Clean2D.crossing(primaryBond, secondaryBond)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gathers all bonds among the two bridgeheads and one side's atoms, which includes the side's
     * bonds to the bridgeheads and any direct bond between the bridgeheads.
     */
    private ArrayList collectRingBonds(int bridgehead1Index, int bridgehead2Index, BitSet sideSet) {
        MolAtom[] ringAtoms = new MolAtom[sideSet.cardinality() + 2];
        int i = 0;
        ringAtoms[i++] = unionGraph.getAtom(bridgehead1Index);
        ringAtoms[i++] = unionGraph.getAtom(bridgehead2Index);
        for (int atomIndex = sideSet.nextSetBit(0); atomIndex >= 0; atomIndex = sideSet
                .nextSetBit(atomIndex + 1)) {
            ringAtoms[i++] = unionGraph.getAtom(atomIndex);
        }
        return getBondsBetween(ringAtoms);
    }

    /**
     * Checks each unordered atom pair once through getBondTo, so each bond appears once. A null
     * array or fewer than two atoms gives an empty list.
     */
    private static ArrayList getBondsBetween(MolAtom[] ring) {
        ArrayList result = new ArrayList();
        if (ring == null || ring.length <= 1) {
            return result;
        }
        for (int i = 0; i < ring.length; i++) {
            MolAtom currentAtom = ring[i];
            for (int j = i + 1; j < ring.length; ++j) {
                MolBond bond = currentAtom.getBondTo(ring[j]);
                if (bond != null) {
                    result.add(bond);
                }
            }
        }
        return result;
    }

    /**
     * For each pair of side vectors, compares the angle that GeomUtil.calculateAngle returns for
     * the two vectors and the origin against a right angle. Returns true only if every pair
     * exceeds it; the first pair at or below it returns false.
     */
    private static boolean isFlat(DPoint3[] vectorComponents) {
        double rightAngle = Math.PI / 2.0;
        DPoint3 ringCenter = new DPoint3(0.0, 0.0, 0.0);

        for (int i = 0; i < vectorComponents.length; i++) {
            DPoint3 coords0 = vectorComponents[i];
            for (int j = i + 1; j < vectorComponents.length; j++) {
                DPoint3 atomCoords1 = vectorComponents[j];
                double angle = GeomUtil.calculateAngle(coords0, atomCoords1,
                        ringCenter);
                if (angle <= rightAngle) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns each side's bit set into MolAtom references in ascending index order, sized by
     * cardinality so that no slot is left empty.
     */
    private MolAtom[][] toAtomArrays(BitSet[] sets) {
        MolAtom[][] atomSets = new MolAtom[sets.length][];
        for (int i = 0; i < sets.length; i++) {
            BitSet set = sets[i];
            MolAtom[] sideAtoms = new MolAtom[set.cardinality()];
            int sideAtomCount = 0;
            for (int atomIndex = set.nextSetBit(0); atomIndex >= 0; atomIndex = set
                    .nextSetBit(atomIndex + 1)) {
                MolAtom atom = unionGraph.getAtom(atomIndex);
                sideAtoms[sideAtomCount++] = atom;
            }
            atomSets[i] = sideAtoms;
        }
        return atomSets;
    }

    /**
     * @return an array of length three: the atoms only in the first ring, the
     * atoms only in the second ring, and the atoms shared by both rings except
     * the bridgeheads.
     */
    private static BitSet[] createSideSets(int bridgehead1Index,
            int bridgehead2Index, BitSet sideAtoms1, BitSet sideAtoms2) {
        // Example with ring1 {1,2,3,4,7}, ring2 {1,4,5,6,7} and bridgeheads 1 and 4: after the two
        // or steps both sets hold {1..7}; xor with ring2 leaves side 0 = {2,3}, xor with ring1
        // leaves side 1 = {5,6}, and side 2 is {1,4,7} minus the bridgeheads, which is {7}. The
        // inputs are cloned, so ringAtomSets is not modified.
        BitSet[] sideSets = new BitSet[3];
        sideSets[0] = (BitSet) sideAtoms1.clone();
        sideSets[1] = (BitSet) sideAtoms2.clone();
        sideSets[2] = new BitSet();
        // the valley is always the rest.
        sideSets[0].or(sideSets[1]);
        sideSets[1].or(sideSets[0]);
        sideSets[0].xor(sideAtoms2);
        sideSets[1].xor(sideAtoms1);
        sideSets[2].or(sideAtoms1);
        sideSets[2].and(sideAtoms2);
        sideSets[2].clear(bridgehead1Index);
        sideSets[2].clear(bridgehead2Index);
        return sideSets;
    }

    /**
     * Returns to minus from, component by component, including z.
     */
    private static DPoint3 vectorBetween(MolAtom from, MolAtom to) {
        return new DPoint3(to.getX() - from.getX(), to.getY() - from.getY(), to
                .getZ()
                - from.getZ());
    }

    /**
     * Averages the coordinates of the set's atoms; an empty set divides by zero and gives NaN
     * components.
     */
    private DPoint3 centroid(BitSet set) {
        DPoint3 result = new DPoint3();
        int size = 0;
        for (int atomIndex = set.nextSetBit(0); atomIndex >= 0; atomIndex = set
                .nextSetBit(atomIndex + 1)) {
            MolAtom atom = unionGraph.getAtom(atomIndex);
            result.x += atom.getX();
            result.y += atom.getY();
            result.z += atom.getZ();
            ++size;
        }
        result.x /= size;
        result.y /= size;
        result.z /= size;
        return result;
    }

    /**
     * Coordinate-wise mean of the two bridgehead positions; it is the origin for all side vectors
     * and plane equations.
     */
    private DPoint3 midpoint(int bridgehead1Index, int bridgehead2Index) {
        DPoint3 center = new DPoint3();
        MolAtom bridgehead1Atom = unionGraph.getAtom(bridgehead1Index);
        MolAtom bridgehead2Atom = unionGraph.getAtom(bridgehead2Index);
        center.x = (bridgehead1Atom.getX() + bridgehead2Atom.getX()) / 2.0;
        center.y = (bridgehead1Atom.getY() + bridgehead2Atom.getY()) / 2.0;
        center.z = (bridgehead1Atom.getZ() + bridgehead2Atom.getZ()) / 2.0;
        return center;
    }

    /**
     * Orders the sides by BitSet.length(), which is the highest atom index plus one, not the atom
     * count. For example, lengths 4, 7 and 8 for sides 0, 1 and 2 end up in the order 8, 7, 4. The
     * sides are disjoint, so two non-empty sides never share a length and no TreeMap entry is
     * overwritten.
     */
    private void sortByLength(BitSet[] sideSets, DPoint3[] sideVectors) {
        int[] count = new int[3];
        count[0] = sideSets[0].length();
        count[1] = sideSets[1].length();
        count[2] = sideSets[2].length();

        TreeMap lengthToObject = new TreeMap();

        for (int i = 0; i < count.length; i++) {
            lengthToObject.put(count[i], new Object[] { sideSets[i], sideVectors[i] });
        }
        Collection values = lengthToObject.values();
        // The TreeMap iterates in ascending length, so filling from index 2 downward puts the
        // longest side at index 0.
        int index = 2;
        for (Iterator it = values.iterator(); it.hasNext();) {
            Object[] obs = (Object[]) it.next();
            sideSets[index] = (BitSet) obs[0];
            sideVectors[index] = (DPoint3) obs[1];
            index--;
        }
    }

    /**
     * Creates descriptors for one candidate atom. For each substituent neighbor outside the
     * system, it computes a stereo value against the side that holds the candidate and stores
     * non-zero results under the neighbor's index, not the candidate's.
     */
    private void assignDescriptors(boolean[] stereoSides, MolAtom[][] sides,
            BitSet[] sideSets, DPoint3[] sideVectors, int stereoAtom,
            int[] neighbors, BitSet systemAtomSet, double[][] coefficients) {
        MolAtom stereoMolAtom = unionGraph.getAtom(stereoAtom);
        // neighbors correspond to the bonds in MolAtom
        for (int i = 0; i < neighbors.length; i++) {
            int linkerNbr = neighbors[i];
            MolAtom nbrAtom = unionGraph.getAtom(linkerNbr);
            // Ring neighbors and plain hydrogens get no descriptor; neighbors[i] and getBond(i)
            // are paired by position.
            if (!systemAtomSet.get(linkerNbr) && !isHydrogen(nbrAtom)) {

                // Both stereo flag bits are set on the bond.
                boolean explicitStereo = (stereoMolAtom.getBond(i).getFlags() &
                        0x30) == 48;
                // Direction of the substituent bond, from the candidate atom toward the neighbor.
                DPoint3 bridgeDirection = vectorBetween(stereoMolAtom, nbrAtom);

                MolAtom[] sideWithLinker, sideWithoutLinker;
                int stereoValue = 0;
                // The candidate's own side selects which flag, side vector and plane are used, and
                // the other two sides' atoms go into the descriptor. The comparison vector is side
                // 1 for a side-0 atom and side 0 otherwise.
                if (sideSets[0].get(stereoAtom)) {
                    sideWithLinker = sides[1];
                    sideWithoutLinker = sides[2];
                    stereoValue = computeStereoValue(stereoSides[0],
                            explicitStereo, sideVectors[0], sideVectors[1],
                            bridgeDirection, coefficients[0]);
                } else if (sideSets[1].get(stereoAtom)) {
                    sideWithLinker = sides[0];
                    sideWithoutLinker = sides[2];
                    stereoValue = computeStereoValue(stereoSides[1],
                            explicitStereo, sideVectors[1], sideVectors[0],
                            bridgeDirection, coefficients[1]);
                } else {
                    sideWithLinker = sides[0];
                    sideWithoutLinker = sides[1];
                    stereoValue = computeStereoValue(stereoSides[2],
                            explicitStereo, sideVectors[2], sideVectors[0],
                            bridgeDirection, coefficients[2]);
                }
                // In 3D every branch yields 4, 5 or 6, so a descriptor is always stored; in 2D a
                // result of 0 stores nothing.
                if (stereoValue != 0) {
                    BicycloStereoDescriptor descriptor = new BicycloStereoDescriptor(
                            stereoMolAtom, stereoValue, sideWithLinker,
                            sideWithoutLinker);
                    // Several candidates or systems can reach the same neighbor, so the descriptor
                    // is appended to any array already stored there.
                    BicycloStereoDescriptor[] globalDescriptors = (BicycloStereoDescriptor[]) atomDescriptors
                            .get(linkerNbr);
                    globalDescriptors = addStereoDescriptor(descriptor,
                            globalDescriptors);
                    atomDescriptors.put(linkerNbr, globalDescriptors);
                }
            }
        }
    }

    /**
     * Computes the parallelness ot the bridge bonds belonging to the two sides of
     * the linker atom axis.
     * 
     * @param ringSide0 vector of side0 of the linker atom axis
     * @param ringSide1 vector of the other side of the linker atom axis
     */
    private int computeStereoValue(boolean stereoSide,
            boolean stereoBridge, DPoint3 ringSide0, DPoint3 ringSide1,
            DPoint3 bridgeDirection, double[] coefficients) {
        // Dimension 2 uses wedges and layout; any other dimension that reaches this point is above
        // 2, because lower dimensions return early, and uses the plane equation.
        return (unionGraph.getDim() == 2) ? computeStereoValue2D(stereoSide, ringSide0, ringSide1, stereoBridge, bridgeDirection)
                : computeStereoValue3D(coefficients, stereoBridge, bridgeDirection, ringSide1);
    }

    private static int computeStereoValue3D(double[] implicitEquation,
            boolean stereoBridge, DPoint3 bridgeDirection, DPoint3 v0) {
        if (stereoBridge) {
            return STEREO_EXPLICIT;
        }
        // The plane equations represent the three sides of the bicyclo system.
        // Any point on the side should be accounted as 0 if substituted to the
        // equation. 
        // If the bridge atom satisfies nonzero for the plane equation of the
        // side without the linker atom and zero for the other two, then the
        // two bridge atoms are on the opposite side of the linker axis.
        double sideWithoutLinker = planeDistance(bridgeDirection,
                implicitEquation);
        // Compares the sign of the plane expression at the substituent bond vector with its sign
        // at the comparison side vector; a value of exactly 0 counts as not positive.
        double sideWithLinker = planeDistance(v0, implicitEquation);

        // Different signs give STEREO_ANTIPARALLEL and equal signs give STEREO_PARALLEL.
        return ((sideWithoutLinker > 0.0) ^ (sideWithLinker > 0.0)) ? STEREO_ANTIPARALLEL : STEREO_PARALLEL;
    }

    /**
     * Evaluates a*x+b*y+c*z+d, which is zero on the plane and whose sign gives the side. It is not
     * divided by the normal's length, so it is not a true distance.
     */
    private static double planeDistance(DPoint3 point, double[] implicitEquation) {
        return implicitEquation[0] * point.x + implicitEquation[1] * point.y + implicitEquation[2]
                * point.z + implicitEquation[3];
    }

    private int computeStereoValue2D(boolean stereoSide,
            DPoint3 ringSide0, DPoint3 ringSide1, boolean stereoBridge,
            DPoint3 bridgeDirection) {
        // 0.17453293 radians is 10 degrees; a bond direction within that angle of the side vector
        // yields no descriptor.
        double threshold = 0.17453293;
        if (stereoBridge) {
            return STEREO_EXPLICIT;
        }
        // An unflagged side yields 0, and so does a zero-length vector, because acos then returns
        // NaN and the comparison is false.
        if (!stereoSide || !(angleBetween(bridgeDirection, ringSide0) > threshold)) {
            return 0;
        }

        // Example: with ringSide0 = (1,0) and ringSide1 = (0,1), v1 is -1. A bond (0,-1) gives v0
        // = 1, so the signs differ and the result is STEREO_ANTIPARALLEL; a bond (0,1) gives v0 =
        // -1 and STEREO_PARALLEL.
        double v0 = crossSign(bridgeDirection, ringSide0);
        double v1 = crossSign(ringSide1, ringSide0);

        return ((v0 > 0) ^ (v1 > 0)) ? STEREO_ANTIPARALLEL : STEREO_PARALLEL;
    }

    // Appends the descriptor to the array, creating a new array if it is null.
    public static BicycloStereoDescriptor[] addStereoDescriptor(
            BicycloStereoDescriptor newElement, BicycloStereoDescriptor[] array) {
        // The input array is not modified; every call returns a new array one element longer, so
        // callers must keep the result.
        BicycloStereoDescriptor[] result;
        if (array == null) {
            result = new BicycloStereoDescriptor[] { newElement };
        } else {
            result = new BicycloStereoDescriptor[array.length + 1];
            System.arraycopy(array, 0, result, 0, array.length);
            result[array.length] = newElement;
        }
        return result;
    }

    /**
     * @param descriptor the stereo descriptor that has to be decided equal or not
     * @param mapping mappings, indexed by the atom indices
     * @return true if the stereo value is explicit or the highest mapped value
     * of the high bridge atoms is not lower than that of the low bridge atoms.
     */
    public static boolean isSameStereoClass(BicycloStereoDescriptor descriptor,
            int[] mapping) {
        if (descriptor.getStereoValue() == STEREO_EXPLICIT) {
            // Explicit stereo is never specified as r or s.
            return true;
        }
        // Example: high bridge atoms mapped to 7 and 2 and a low bridge atom mapped to 9 give 7 <
        // 9, so the result is false; equal maxima return true.
        int[] highBridgeAtoms = descriptor.getHighBridgeAtomIndexes();
        int[] lowBridgeAtoms = descriptor.getLowBridgeAtomIndexes();
        int highBridgeMax = maxMappedValue(highBridgeAtoms, mapping);
        int lowBridgeMax = maxMappedValue(lowBridgeAtoms, mapping);
        if (highBridgeMax < lowBridgeMax) {
            return false;
        }
        return true;
    }

    /**
     * Calculates the maximum value of the table for the indices given as
     * arguments.
     * @param indices indices in the table
     * @param valueTable the value to determine the max value for, given by indices.
     */
    private static int maxMappedValue(int[] indices, int[] valueTable) {
        // indices must be non-empty, because its first element seeds the maximum, and every index
        // must lie within valueTable.
        int max = valueTable[indices[0]];
        for (int i = 1; i < indices.length; i++) {
            int value = valueTable[indices[i]];
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Only hydrogen with mass number 0 counts; a hydrogen atom with a nonzero mass number is
     * treated as a heavy substituent.
     */
    private static boolean isHydrogen(MolAtom atom) {
        return atom.getAtno() == 1 && atom.getMassno() == 0;
    }

    /**
     * Angle in radians between 0 and pi, computed as the acos of the normalized dot product.
     */
    private static double angleBetween(DPoint3 v0, DPoint3 v1) {
        double dotProduct = v0.x * v1.x + v0.y * v1.y + v0.z * v1.z;
        return Math.acos(dotProduct / (length2(v0) * length2(v1)));
    }

    /**
     * Sign (-1, 0 or 1) of the z component of the 2D cross product. Coordinate z is ignored, and a
     * positive result means v1 is counterclockwise from v0 in the x/y plane.
     */
    private static int crossSign(DPoint3 v0, DPoint3 v1) {
        double z = v0.x * v1.y - v0.y * v1.x;
        return (int) Math.signum(z);
    }
    
    /**
     * Returns the Euclidean length, with the square root applied, not the squared length.
     */
    private static double length2(DPoint3 vector) {
        return Math.sqrt(vector.x * vector.x + vector.y * vector.y + vector.z * vector.z);
    }


    /**
     * Returns a new map on each call, filtered by fillDescriptors, but the descriptor objects are
     * shared with the internal map. calculateDescriptors must have run first.
     */
    public HashMap getDescriptors() {
        HashMap result = new HashMap();
        fillDescriptors(result);
        return result;
    }

    private void fillDescriptors(HashMap result) {
        // Invariants are recomputed with the same option used in calculateDescriptors instead of
        // reusing atomInvariants.
        int[] invariants = new int[unionGraph.getAtomCount()];
        unionGraph.getGrinv(invariants, 2);
        for (Iterator it = atomDescriptors.keySet().iterator(); it.hasNext();) {
            Integer atomIndex = (Integer) it.next();
            BicycloStereoDescriptor[] descs = (BicycloStereoDescriptor[]) atomDescriptors
                    .get(atomIndex);
            ArrayList validDescs = new ArrayList();

            for (int i = 0; i < descs.length; i++) {
                BicycloStereoDescriptor descriptor = descs[i];
                // A descriptor is dropped when its high and low bridges have the same set of
                // invariants.
                if (!hasSameBridgeAtoms(descriptor, invariants)) {
                    // descriptor can be hold
                    validDescs.add(descriptor);
                }
            }
            // Atoms whose descriptors were all dropped get no entry in the result.
            if (validDescs.size() > 0) {
                BicycloStereoDescriptor[] validDescriptors = new BicycloStereoDescriptor[validDescs
                        .size()];
                validDescs.toArray(validDescriptors);
                result.put(atomIndex, validDescriptors);
            }
        }
    }

    /**
     * Bridges of different length always count as different. Otherwise the sets of invariant
     * values are compared, so multiplicity is ignored: {7,7,9} and {7,9,9} match, while {7,9} and
     * {7,8} do not.
     */
    private static boolean hasSameBridgeAtoms(BicycloStereoDescriptor descriptor,
            int[] atomInvariant) {
        int[] bridge1 = descriptor.getHighBridgeAtomIndexes();
        int[] bridge2 = descriptor.getLowBridgeAtomIndexes();
        if (bridge1.length != bridge2.length) {
            return false;
        }
        BitSet bits1 = new BitSet();
        BitSet bits2 = new BitSet();
        for (int i = 0; i < bridge1.length; i++) {
            bits1.set(atomInvariant[bridge1[i]]);
        }
        for (int j = 0; j < bridge2.length; j++) {
            bits2.set(atomInvariant[bridge2[j]]);
        }
        return bits1.equals(bits2);
    }

    /**
     * Returns the internal map itself, unfiltered. It is null before the first
     * calculateDescriptors call, and a later call replaces it with a new map instead of changing
     * this one.
     */
    public HashMap getLocalDescriptors() {
        return atomDescriptors;
    }


    /**
     * A BicycloSystem holds the linker and stereo atoms of two connected rings.
     */
    private class BicycloSystem {
        /**
         * Index of the first ring of the system in the molecule's SSSR array.
         */
        int firstRingIndex = -1;
        /**
         * Index of the second ring of the system in the molecule's SSSR array.
         */
        int secondRingIndex = -1;
        /**
         * Index of the first bridgehead 
         */
        int bridgehead1 = -1;
        /**
         * Index of the second bridgehead 
         */
        int bridgehead2 = -1;
        /**
         * Indexes of the ring atoms of the system, other than the
         * bridgeheads, that are stereo centers.
         */
        int[] bridgeAtoms = null;
    }

}
