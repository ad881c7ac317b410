/*
 * Computes canonical atom ranks for a molecule graph. modfunc takes {graph, rank array[, option]},
 * builds one packed long invariant per atom from local properties (optionally with chirality
 * bits), then makeRanks splits rank classes by products of primes indexed by neighbor ranks until
 * the partition stops changing. The "s" option, or option bit 2, runs refineRanks instead, which
 * breaks ties with parity and double-bond stereo states kept in stereoStates across its helper
 * calls. optionFlags, stereoStates and chiralityCache are instance state carried between calls;
 * the prime table is a static cache grown under a class lock.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

public class GraphInvariants extends MarvinModule implements StereoConstants
{
    /**
     * Smallest mass number (starting from the atomic number) with a known
     * isotope type, indexed by atomic number
     */
    private static final int[] isotopeOffsets = new int[110];

    static  {
        // Each entry holds the smallest mass number at or above the atomic number for which
        // MolAtom.isotopeType is nonzero. The scan ends only if such a mass number exists for
        // every atomic number below 110.
        isotopeOffsets[0] = 0;

        for (int atno = 1; atno < isotopeOffsets.length; atno++) {
            int offset = atno;

            while (MolAtom.isotopeType(atno, offset) == 0) {
                offset++;
            }
            isotopeOffsets[atno] = offset;
        }
    }

    /** Start of the prime cache */
    private static long[] primeCache = {2};

    /**
     * Option flag for unique SMILES mode,
     * chirality is added to the invariants of multi-chiral molecules.
     */
    public static final int MASK_UNIQUE_SMILES = 0x1;
    /** Molecular graph based calculation mask, when set, the invariant will ignore explicit hydrogens */
    public static final int MASK_IGNORE_EXPLICIT_H = 0x2;
    /**
     * Moleculegraph specific option,
     * turns on the processing of atom-maps
     */
    public static final int MASK_INCLUDE_ATOM_MAPS = 0x4;

    /** Option flags, OR-ed collection of the MASK_ constants */
    private int optionFlags         = 0;
    /**
     * One state per atom, built lazily by hasTiedStates during refineRanks and cleared at its end.
     * Values below 10 are unresolved candidates, 11 and 12 are resolved, and value % 10 gives the
     * kind: 1 for parity, 2 for double bond.
     */
    private int[] stereoStates      = null;

    private final static int STATE_UNSET              = 0;
    private final static int STATE_STEREO_PARITY      = 11;
    private final static int STATE_STEREO_BOND        = 12;
    private final static int STATE_CANDIDATE_PARITY   = 1;
    private final static int STATE_CANDIDATE_BOND     = 2;

    /**
     * Lazily sized to the atom count; an entry of 0 means not yet computed. It is reset on each
     * array-form modfunc call.
     */
    private int[] chiralityCache = null;

    /**
     * params[0] is the graph and params[1] the rank array, which is filled in place; the return
     * value is the rank count as an Integer. The explicit-H and atom-map flags are cleared here,
     * but the unique-SMILES flag is not, so a two-element call keeps whatever an earlier call or
     * makeInitial overload left in it.
     */
    public Object modfunc(Object param)
    {
        if (param instanceof Object[]) {
            Object[] params = (Object[])param;
            MoleculeGraph chemg = (MoleculeGraph)params[0];
            int[]   ranks = (int[])params[1];

            optionFlags &= ~MASK_IGNORE_EXPLICIT_H;
            optionFlags &= ~MASK_INCLUDE_ATOM_MAPS;
            chiralityCache = null;

            long[] arr;
            if (params.length == 2) {
                arr = makeInitial(chemg);
            }
            else {
                // Returns before any option bits are applied, so stereo refinement runs with
                // explicit hydrogens counted and atom maps off.
                if (params[2] instanceof String && params[2].equals("s")) { //tie-breaking by stereo information
                    return refineRanks(ranks, chemg);
                }
                // integer grinv option bits
                if (params[2] instanceof Integer) {
                    // Bit 1 ignores explicit H, bit 2 runs stereo refinement, bit 4 sets unique
                    // SMILES and 0x20 includes atom maps. Bit 2 returns early, so with
                    // grinvOptions = 3 refineRanks runs with hydrogens ignored, while bits 4 and
                    // 0x20 are not applied.
                    int grinvOptions = ((Integer)params[2]).intValue();
                    if ((grinvOptions & 1) != 0) {
                        optionFlags |= MASK_IGNORE_EXPLICIT_H;
                    }
                    if ((grinvOptions & 2) != 0) {
                        return refineRanks(ranks, chemg);
                    }
                    if ((grinvOptions & 4) != 0) {
                        optionFlags |= MASK_UNIQUE_SMILES;
                    }
                    if ((grinvOptions & 0x20) != 0) {
                        optionFlags |= MASK_INCLUDE_ATOM_MAPS;
                    }
                }
                else if (params[2] instanceof Boolean) { // unique smiles flag
                    boolean uniqueSmiles = ((Boolean)params[2]).booleanValue();
                    if (uniqueSmiles) {
                        optionFlags |= MASK_UNIQUE_SMILES;
                    }
                    else {
                        optionFlags &= ~MASK_UNIQUE_SMILES;
                    }
                }

                // Calling this overload writes both flags back into optionFlags. When params[2] is
                // neither Integer nor Boolean, the unique-SMILES flag stays as an earlier call
                // left it.
                arr = makeInitial(chemg, isUniqueSmiles(), ignoresExplicitH());
            }

            // ignoresExplicitH reaches genRanks as its doinit argument. When it is true, the -1
            // invariants of plain hydrogens leave their ranks at -1, and later passes then skip
            // those atoms.
            int count = makeRanks(chemg.getCtab(), arr, ranks, ignoresExplicitH());
            return new Integer(count);
        }
        else if (param.equals("clone")) {
            return new GraphInvariants();
        }
        else {
            return null;
        }
    }

    /**
     *  Continue atom ranking after canonical invariants have been initialized
     */
    private Integer refineRanks(int[] ranks, MoleculeGraph chemg) {
        long[] arr = makeInitial(chemg);
        int rankCount = makeRanks(chemg.getCtab(), arr, ranks, ignoresExplicitH());
        int prevRankCount = 0;
        while (prevRankCount != rankCount && hasTiedStates(chemg, ranks)) {
            prevRankCount = rankCount;

            updateStereoStates(chemg, ranks);
            for (int atomIdx = 0; atomIdx < chemg.getAtomCount(); atomIdx++) {
                if (ranks[atomIdx] != -1) {
                    arr[atomIdx] = 100 * ranks[atomIdx] +
                                    getStereoCode(chemg, atomIdx);
                }
            }
            rankCount = makeRanks(chemg.getCtab(), arr, ranks, ignoresExplicitH());
        }
        // Cleared so that the next refinement rebuilds states from the new ranks.
        stereoStates = null;
        return new Integer(rankCount);
    }

    private void updateStereoStates(MoleculeGraph chemg, int[] ranks) {
        for (int i = 0; i < stereoStates.length; i++) {
            if (stereoStates[i] == STATE_CANDIDATE_BOND) {
                if (hasDistinctNeighborRanks(chemg, i, ranks)) {
                    stereoStates[i] = STATE_STEREO_BOND;
                }
            }
            else if (stereoStates[i] == STATE_CANDIDATE_PARITY) {
                if (hasDistinctNeighborRanks(chemg, i, ranks)) {
                    stereoStates[i] = STATE_STEREO_PARITY;
                }
            }
        }
    }

    /**
     * Parity atoms map chirality 256 to 1 and 128 to 2. Double-bond atoms use the first double
     * bond among their neighbors: a ring double bond drops the atom to unset and gives 0,
     * otherwise stereo2 values 64 and 128 give 3 and 4. Every other case gives 0.
     */
    private int getStereoCode(MoleculeGraph chemg, int i) {
        if (stereoStates[i] < 10) { // not a resolved stereo center
            return 0;
        }
        else if (stereoStates[i] == STATE_STEREO_PARITY) {
            int chirality = getCachedChirality(chemg, i);
            if (chirality == 256) {
                return 1;
            }
            else if (chirality == 128) {
                return 2;
            }
        }
        else if (stereoStates[i] == STATE_STEREO_BOND) {
            int[] neighbors = chemg.getCtab()[i];
            for (int j = 0; j < neighbors.length; j++) {
                int neighbor = neighbors[j];
                // btab[a][b] holds the index of the bond joining atoms a and b.
                int bondIdx = chemg.getBtab()[i][neighbor];
                MolBond bond = chemg.getBond(bondIdx);
                if (bond.getType() == 2) {
                    if (chemg.isRingBond(bondIdx)) {
                        stereoStates[i] = STATE_UNSET; // we do not need to re-visit this atom
                        return 0;
                    }
                    else {
                        int stereo2 = chemg.getStereo2(bond);
                        if (stereo2 == 64) {
                            return 3;
                        }
                        else if (stereo2 == 128) {
                            return 4;
                        }
                    }
                }
            }
        }
        return 0;
    }
    
    private int getCachedChirality(MoleculeGraph chemg, int atomIdx) {
        if (chiralityCache == null) {
            chiralityCache = new int[chemg.getAtomCount()];
        }
        if (chiralityCache[atomIdx] != 0) {
            return chiralityCache[atomIdx];
        }

        // The cache array is also passed to getLocalChirality. A result of 48 is not stored, so it
        // is recomputed on each request.
        int chirality = chemg.getLocalChirality(atomIdx, chiralityCache);
        if (chirality != 48) {
            chiralityCache[atomIdx] = chirality;
        }
        return chirality;
    }

    /**
     * Finds any two stereo-flagged atoms with equal rank. A tie that involves a double-bond atom
     * on a ring double bond removes that atom from stereo handling instead of counting as a tie.
     * After removing atom i, the inner loop stops because i is no longer flagged. Returns true at
     * the first real tie.
     */
    private boolean hasTiedStates(MoleculeGraph chemg, int[] ranks) {
        int atomCount = chemg.getAtomCount();
        if (stereoStates == null) {
            stereoStates = initStereoStates(atomCount, chemg, ranks);
        }
        for (int i = 0; i < atomCount; i++)  {
            if (stereoStates[i] > 0) {
                for (int j = i + 1; j < atomCount; j++)  {
                    if (stereoStates[j] > 0) {
                        if (ranks[i] == ranks[j]) {
                            if (stereoStates[i] % 10 == 2 && hasRingDoubleBond(chemg, i)) {
                                stereoStates[i] = STATE_UNSET;
                                break;
                            }
                            else if (stereoStates[j] % 10 == 2 && hasRingDoubleBond(chemg, j)) {
                                stereoStates[j] = STATE_UNSET;
                            }
                            else {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Only the first double bond among the neighbors decides the result.
     */
    private boolean hasRingDoubleBond(MoleculeGraph chemg, int i) {
        int[][] btab = chemg.getBtab();
        int[] neighbors = chemg.getCtab()[i];
        for (int j = 0; j < neighbors.length; j++) {
            int neighbor = neighbors[j];
            int bondIdx = btab[neighbor][i];
            MolBond bond = chemg.getBond(bondIdx);
            if (bond.getType() == 2) {
                return chemg.isRingBond(bondIdx);
            }
        }
        return false;
    }
    
    /**
     * Atoms that have a rank and a local parity of 32 or 16 become parity states. Both ends of
     * each double bond with calcStereo2 other than 0 or 192 and stereo2 of 128 or 64 become bond
     * states. In each case the state is resolved only if the neighbor ranks already differ (both
     * ends for a bond). The bond pass runs second, so it overwrites a parity state on the same
     * atom.
     */
    private int[] initStereoStates(int atomCount, MoleculeGraph chemg, int[] ranks) {
        int[] states = new int[atomCount];
        for (int i = 0; i < atomCount; i++)  {
            if (ranks[i] != -1) { // ignore atoms without rank
                int localParity = chemg.getLocalParity(i);
                if (localParity == 32 || localParity == 16) {
                    if (hasDistinctNeighborRanks(chemg, i, ranks)) {
                        states[i] = STATE_STEREO_PARITY;
                    }
                    else {
                        states[i] = STATE_CANDIDATE_PARITY;
                    }
                }
            }
        }
        int bondCount = chemg.getBondCount();
        for (int b = 0; b < bondCount; b++) {
            MolBond bond = chemg.getBond(b);
            if (bond.getType() == 2) { // double bond
                int calcStereo2 = bond.calcStereo2();
                if (calcStereo2 != 192 && calcStereo2 != 0) {
                    int stereo2 = chemg.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4());
                    if (stereo2 == 128 || stereo2 == 64) {
                        if (hasDistinctNeighborRanks(chemg, chemg.indexOf(bond.getAtom1()), ranks) &&
                            hasDistinctNeighborRanks(chemg, chemg.indexOf(bond.getAtom2()), ranks)) {
                            states[chemg.indexOf(bond.getAtom1())] = STATE_STEREO_BOND;
                            states[chemg.indexOf(bond.getAtom2())] = STATE_STEREO_BOND;
                        }
                        else {
                            states[chemg.indexOf(bond.getAtom1())] = STATE_CANDIDATE_BOND;
                            states[chemg.indexOf(bond.getAtom2())] = STATE_CANDIDATE_BOND;
                        }
                    }
                }
            }
        }
        return states;
    }
    
    /**
     * Pairwise check of all neighbors; an atom with zero or one neighbor always passes.
     */
    private boolean hasDistinctNeighborRanks(MoleculeGraph chemg, int i, int[] ranks) {
        int[] neighbors = chemg.getCtab()[i];
        for (int j = 0; j < neighbors.length; j++) {
            int neighbor1 = neighbors[j];
            for (int k = j + 1; k < neighbors.length; k++) {
                int neighbor2 = neighbors[k];
                if (ranks[neighbor1] == ranks[neighbor2]) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Stores both flags in optionFlags, so they persist into later calls that read the flags, such
     * as refineRanks or a two-element modfunc call.
     */
    public long[] makeInitial(MoleculeGraph chemg, boolean uniqueSmiles, boolean ignoreExplicitH)
    {
        if (uniqueSmiles) {
            optionFlags |= MASK_UNIQUE_SMILES;
        }
        else {
            optionFlags &= ~MASK_UNIQUE_SMILES;
        }
        if (ignoreExplicitH) {
            optionFlags |= MASK_IGNORE_EXPLICIT_H;
        }
        else {
            optionFlags &= ~MASK_IGNORE_EXPLICIT_H;
        }

        return makeInitial(chemg);
    }

    public long[] makeInitial(MoleculeGraph chemg, boolean ignoreExplicitH)
    {
        return makeInitial(chemg, false, ignoreExplicitH);
    }

    /**
     * Works on the graph union. Chirality bits are added only in unique-SMILES mode when
     * getGrinvCC is nonzero, the union is not a SelectionMolecule, and the graph is multi-chiral
     * after adjustMultiChiralFlag has been run on it.
     */
    public long[] makeInitial(MoleculeGraph chemg) {
        MoleculeGraph graphUnion = chemg.getGraphUnion();
        long[] arr = makeAtomInvariants(graphUnion);
        if (isUniqueSmiles() && graphUnion.getGrinvCC() != 0 && !(graphUnion instanceof SelectionMolecule)) {
            graphUnion.adjustMultiChiralFlag();
            if (graphUnion.isMultiChiral()) {
                arr = addChiralityBits(arr, graphUnion);
            }
        }
        return arr;
    }

    /**
     * Uses the same bit meanings as modfunc, but only sets flags and never clears them, so flags
     * left from earlier calls still apply.
     */
    public long[] recalcCanInv(MoleculeGraph chemg) {
        MoleculeGraph graphUnion = chemg.getGraphUnion();
        // grinv option bits of the molecule graph
        int grinvOptions = graphUnion.getGrinvOptions();
        if ((grinvOptions & 1) != 0) {
            optionFlags |= MASK_IGNORE_EXPLICIT_H;
        }
        if ((grinvOptions & 4) != 0) {
            optionFlags |= MASK_UNIQUE_SMILES;
        }
        if ((grinvOptions & 0x20) != 0) {
            optionFlags |= MASK_INCLUDE_ATOM_MAPS;
        }

        long[] arr = makeAtomInvariants(graphUnion);

        if (isUniqueSmiles() && graphUnion.getGrinvCC() != 0 && !(graphUnion instanceof SelectionMolecule)) {
            graphUnion.adjustMultiChiralFlag();
            if (graphUnion.isMultiChiral()) {
                arr = addChiralityBits(arr, graphUnion);
            }
        }
        return arr;
    }

    /*
     * Builds the initial atom invariants, one long per atom:
     * fragment atom count from bit 48, number of neighbors (max 7) from bit 45,
     * bond order sum of heavy neighbors from bit 41, atomic number from bit 34,
     * charge from bit 30, hydrogen count from bit 26, mass offset from bit 20
     * and atom map (optional) from bit 10. Bits 18-19 take the chirality later.
     * Plain hydrogens get -1 when explicit hydrogens are ignored.
     */
    private long[] makeAtomInvariants(MoleculeGraph chemg)
    {
        MoleculeGraph graphUnion = chemg.getGraphUnion();
        CGraph[] frag = (CGraph[])graphUnion.findFrags(SelectionMolecule.class);
        long[] invariantArray = new long[graphUnion.getAtomCount()];

        for (int fi = 0; fi < frag.length; fi++) {
            SelectionMolecule sm = (SelectionMolecule)frag[fi];
            int[][] ctab = sm.getCtab();
            int[][] btab = sm.getBtab();
            int smAtomCount = ctab.length;
            long[] invariants = new long[smAtomCount];

            for (int atomIdx = 0; atomIdx < smAtomCount; atomIdx++) {
                int[] neighbor = ctab[atomIdx];
                int[] neighborBond = btab[atomIdx];
                MolAtom atom = sm.getAtom(atomIdx);

                if (ignoresExplicitH() && isPlainHydrogen(atom)) {
                    invariants[atomIdx] = -1;
                    invariantArray[graphUnion.indexOf(atom)] = invariants[atomIdx];
                    continue;
                }

                invariants[atomIdx] |= (long)smAtomCount << 48;

                // The neighbor count is capped at 7 to fit 3 bits before ignored hydrogens are
                // subtracted, so 9 neighbors with 2 plain hydrogens gives 5.
                int nb = (neighbor.length < 7) ? neighbor.length : 7;
                int bondOrderSum = 0;
                for (int j = 0; j < neighbor.length; j++) {

                    MolAtom neighborAtom = sm.getAtom(neighbor[j]);
                    if (neighborAtom.getAtno() == 1) { // hydrogen
                        if (ignoresExplicitH() && isPlainHydrogen(neighborAtom)) {
                            nb--;
                        }
                    }
                    else {
                        int bondType = sm.getBond(neighborBond[neighbor[j]]).getType();
                        // Bond types 1 to 3 weigh 2, 4 and 6, and type 4 weighs 3. Only the low 4
                        // bits of the sum are kept, so a sum of 18 is stored as 2.
                        bondOrderSum += (bondType == 4 ? 3 : (bondType <= 3 ? bondType * 2 : 0));
                    }
                }

                invariants[atomIdx] |= (long)(bondOrderSum & 0xF) << 41;

                invariants[atomIdx] |= (long)nb << 45;

                int atno = atom.getAtno();
                // Atomic number 115 is replaced by 127 plus the R-group number, so different
                // R-groups get different codes within the 8-bit field.
                if (atno == 115) {
                    atno = 127 + atom.getRgroup();
                }
                invariants[atomIdx] |= (long)(atno & 0xFF) << 34;

                int charge = atom.getCharge();
                if (charge < -7) {
                    charge = -7;
                }
                else if (charge > 7) {
                    charge = 7;
                }

                // Charges are clamped to -7..7; negative charges are stored as 8 - charge, so -1
                // gives 9 and -7 gives 15, keeping them apart from positive charges.
                invariants[atomIdx] |= (long)((charge < 0 ? 8 - charge : charge) & 0xF) << 30;

                int hCount = atom.getImplicitHcount() + atom.getExplicitHcount();
                hCount = (hCount < 15) ? hCount : 15;
                invariants[atomIdx] |= (long)hCount << 26;
                
                int massno = atom.getMassno();
                if (massno != 0) {
                    // The offset is taken against isotopeOffsets (entry 0 for atomic numbers 110
                    // and above) and masked to 6 bits.
                    int massOffset = massno - isotopeOffsets[atom.getAtno() < isotopeOffsets.length ? atom.getAtno() : 0];
                    invariants[atomIdx] |= (long)(massOffset & 0x3F) << 20;
                }

                if (includesAtomMaps()) {
                    int atomMap = atom.getAtomMap();
                    if (atomMap > 0) {
                        invariants[atomIdx] |= (long)(atomMap & 0xFF) << 10;
                    }
                }

                invariantArray[graphUnion.indexOf(atom)] = invariants[atomIdx];

            }
        }

        return invariantArray;
    }


    private boolean ignoresExplicitH()
    {
        return (optionFlags & MASK_IGNORE_EXPLICIT_H) == MASK_IGNORE_EXPLICIT_H;
    }

    private boolean includesAtomMaps()
    {
        return (optionFlags & MASK_INCLUDE_ATOM_MAPS) == MASK_INCLUDE_ATOM_MAPS;
    }

    private boolean isUniqueSmiles()
    {
        return (optionFlags & MASK_UNIQUE_SMILES) == MASK_UNIQUE_SMILES;
    }

    private static boolean isPlainHydrogen(MolAtom ma)
    {
        return ma.getAtno() == 1 && ma.getMassno() == 0;
    }

    /**
     * Return an array of integers which contain the canonical atom
     * ranking produced from the canonical invariant array.
     *
     * @param edge connection table
     * @param arr canonical invariants
     * @param da array where the this function gives back the canonical ranking
     * @return number of canonical equivalence classes, where the number is one larger than the maximum rank.
     */
    public static int makeRanks(int[][] edge, long[] arr, int[] da, boolean removeHydrogen)
    {
        int na = edge.length;

        long[] primeNumbers = getPrimeNumbers(na);

        //here arr contains the initial invariant
        int newCount = GraphInvariants.genRanks(arr, da, removeHydrogen, na);
        int[] newrank = new int[na];
        int count;
        int ind;
        boolean sameRanks;

        // Unfolding recursion
        do {
            // If the atom is ranked, its invariant
            // will be the product of the primes of its ranked neighbors
            int[] atomEdges;
            int neighborAtomIdx;
            for (int atomIdx = 0; atomIdx < na; atomIdx++) {
                if (da[atomIdx] != -1) {
                    atomEdges = edge[atomIdx];

                    long product = 1;
                    for (int i = 0; i < atomEdges.length; i++) {
                        neighborAtomIdx = atomEdges[i];

                        if (da[neighborAtomIdx] == -1) {
                            continue;
                        }

                        product *= primeNumbers[da[neighborAtomIdx]];
                    }

                    arr[atomIdx] = product;
                }
            }

            ind = 0;
            for (int atomIdx = 0; atomIdx < na; atomIdx++) {
                newrank[atomIdx] = -1;
            }

            // For each old rank i, the smallest product among its not-yet-assigned atoms takes the
            // next new index, and all atoms of that rank with that product share it. Repeating
            // this until none are left keeps the old class order while splitting classes.
            for (int i = 0; i < newCount; i++) {
                //for each rank
                do {
                    long min = Long.MAX_VALUE;
                    count = 0;
                    for (int atomIdx = 0; atomIdx < na; atomIdx++) {
                        if (newrank[atomIdx] == -1 && da[atomIdx] == i) {
                            count++; //how many?
                            if (arr[atomIdx] < min) {
                                min = arr[atomIdx];
                            }
                        }
                    }
                    if (count != 0) {
                        for (int atomIdx = 0; atomIdx < na; atomIdx++) {
                            if (da[atomIdx] == i && arr[atomIdx] == min) {
                                newrank[atomIdx] = ind;
                            }
                        }
                        ind++;
                    }
                }
                while (count != 0);
            }

            // New ranks only refine the old ones, so an unchanged assignment means the partition
            // is stable.
            sameRanks = true;
            for (int atomIdx = 0; atomIdx < na && sameRanks; atomIdx++) {
                if (newrank[atomIdx] != da[atomIdx]) {
                    sameRanks = false;
                }
            }
            System.arraycopy(newrank, 0, da, 0, na);

            newCount = ind;
        }
        while (!sameRanks);

        return newCount;
    }

    /**
     * Each round sets an atom's value to the sum over neighbors of bond weight × neighbor rank,
     * then adds (max + 1) × its own rank so that its own rank dominates. For example, rank 2 with
     * max 10 and a neighbor sum of 5 gives 2 × 11 + 5 = 27. Rounds continue while the rank count
     * grows and stays below the atom count; at the end arr holds the ranks.
     */
    public static int breakTies(MoleculeGraph chemg, long[] arr, int[] da, int newCount, boolean hflag)
    {
        MoleculeGraph graphUnion = chemg.getGraphUnion();
        int[][] edge = graphUnion.getCtab();
        int[][] btab = graphUnion.getBtab();

        int na = edge.length;
        long max;
        long mb;
        int i;
        int oldcount;

        /* unfolding recursion */
        do {
            max = 0;
            for (int atomIdx = 0; atomIdx < na; atomIdx++) {

                int[] atomEdges = edge[atomIdx];
                int[] atomBonds = btab[atomIdx];
                long invariant = 0;

                for (i = 0; i < atomEdges.length; i++) {
                    MolBond bond = graphUnion.getBond(atomBonds[atomEdges[i]]);
                    int bondType = bond.getType();
                    invariant += (bondType == 4 ? 3 : (bondType <= 3 ? 2 * bondType : 0)) *
                                        da[atomEdges[i]];
                }

                if (invariant > max) {
                    max = invariant;
                }

                arr[atomIdx] = invariant;
            }

            mb = max + 1;

            // Add each atom's rank, weighted by mb, to its neighbor sum
            for (int atomIdx = 0; atomIdx < na; atomIdx++) {
                arr[atomIdx] += mb * da[atomIdx];
            }
            oldcount = newCount;
            newCount = GraphInvariants.genRanks(arr, da, hflag, na);

        }
        while (oldcount < newCount && newCount < na);

        for (int atomIdx = 0; atomIdx < na; atomIdx++) {
            arr[atomIdx] = da[atomIdx];
        }

        return newCount;
    }

    /**
     * The method builds a long[] array of primes, extending the shared
     * prime cache when needed.
     *
     * @param length number of primes requested.
     * @return array containing the first <code>length</code> primes
     */
    public static long[] getPrimeNumbers(int length)
    {
        long[] mp;
        long max;
        int count;
        long prime;
        long maxtest;

        synchronized (GraphInvariants.class) {
            mp = primeCache;
        }
        count = mp.length;
        if (count < length) {
            max = mp[count - 1];
            long[] tmp = new long[length];
            System.arraycopy(mp, 0, tmp, 0, count);
            mp = tmp;

            nextPrime:
            while (count < length) {
                maxtest = ++max / 2;
                for (int i = 0;;) {
                    prime = mp[i];
                    if ((max % prime) == 0) {
                        continue nextPrime;
                    }
                    if (prime >= maxtest) {
                        break;
                    }
                    i++;
                }
                // PRIME found
                mp[count++] = max;
            }

            synchronized (GraphInvariants.class) {
                // Another thread may have published a longer table in the meantime, so the cache
                // is replaced only by a longer array.
                if (length > primeCache.length) {
                    primeCache = mp;
                }
            }
        }
        return mp;
    }

    /**
     * Compute atom ranks from atom invariants.
     * @param arr input atom invariants
     * @param da output atom ranks
     * @param doinit <tt>false</tt> if the output array <tt>da</tt> is already initialized
     * @param n number of atoms (i.e. number of elements in the arrays <tt>arr</tt> and <tt>da</tt>)
     * @return number of different ranks, which is <i>maxrank + 1</i>.
     */
    public static int genRanks(long[] arr, int[] da, boolean doinit, int n)
    {
        int value = 0;

        if (doinit) {
            for (int i = 0; i < da.length; i++) {
                da[i] = -1;
            }
        }

        long min;
        do {
            min = -1;
            for (int i = 0; i < n; i++) {
                long temp = arr[i];
                if (min == -1 || (temp != -1 && temp < min)) {
                    min = temp;
                }
            }
            if (min != -1) {
                for (int i = 0; i < n; i++) {
                    if (arr[i] == min) {
                        da[i] = value;
                        arr[i] = -1;
                    }
                }
                value++;
            }
        }
        while (min != -1);

        return value;
    }

    /**
     * Writes bits 18-19 in place: chirality 48 sets 01, 128 sets 10, 256 sets 11. Hydrogens marked
     * -1 are skipped so that they stay -1.
     */
    private long[] addChiralityBits(final long[] arr, MoleculeGraph chemg) {
        MoleculeGraph graphUnion = chemg.getGraphUnion();
        int atomCount = graphUnion.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            if (ignoresExplicitH() && arr[i] == -1) { // hydrogen
                continue;
            }
            int chirality = graphUnion.getChirality(i);
            switch (chirality) {
                case 48 :
                    arr[i] |= 1L << 18;
                    break;
                case 128 :
                    arr[i] |= 1L << 19;
                    break;
                case 256 :
                    arr[i] |= 3L << 18;
                    break;
                default : // not chiral
            }
        }
        return arr;
    }
    
    /**
     * Calculate shortest ring size to which this atom is
     * a member of. If the atom is not in a ring 0 will be returned.
     * @param chemg the molecule graph
     * @return array of integers for each atom byindex containing the size of the smallest ring from SSSR
     */
    public static int[] generateSmallestRingToIdx(MoleculeGraph chemg)
    {
        int[] result = new int[chemg.getAtomCount()];
        int[][] rings = chemg.getSSSR();

        int[] ring;
        int rsize;
        int idx; // atom index
        for (int ri = 0; ri < rings.length; ri++) {
            ring = rings[ri];
            rsize = ring.length;
            for (int i = 0; i < rsize; i++) {
                idx = ring[i];
                if (result[idx] == 0 || result[idx] > rsize) {
                    result[idx] = rsize;
                }
            }
        }
        return result;
    }
}
