/*
 * Extends the SMILES writer so that each converted molecule is followed by a space and a block
 * between '|' characters holding these sections: stereo groups, wedge bonds, aliases, reaction
 * fragments, cis/trans marks, lone pairs, tetrahedral marks, radicals, multicenter groups, link
 * nodes and coordinates. Single-character options read by parseOption switch each section on or
 * off. For each molecule, preconvert must run before convert: it removes explicit lone pairs from
 * a copy and records their owners, parities and coordinates in two fields that the lone-pair,
 * tetrahedral and coordinate sections read. convert lets the parent write the SMILES text and
 * canonical order, then calls the append methods in a fixed order; each one writes its section
 * ending in ',' or rolls the buffer back and returns false. Static helpers decide whether a
 * molecule can be written as CXSMILES or CXSMARTS at all.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class CxsmilesExport extends SmilesExport implements StereoConstants {
    // Options
    private boolean exportStereoGroups = true;
    private boolean exportLabels = true;
    private boolean exportBondStereo = true;
    private boolean exportFragments = true;
    private boolean exportDoubleBondStereo = true;
    private boolean exportTetrahedralStereo = true;
    private boolean exportRadicals = true;
    private boolean exportLonePairs = true;
    /**
     * Set by preconvert for the current molecule; convert writes the "LP:" section only when this
     * flag and exportLonePairs are both true.
     */
    private boolean hasLonePairs = false;
    /**
     * Off by default, unlike the other section flags; switched on by the 'c' option, which may
     * also carry a precision.
     */
    private boolean exportAtomCoordinates = false;
    /**
     * Static, so a precision parsed by any instance applies to every instance of this class; it
     * gives the maximum number of fraction digits in the coordinate section.
     */
    private static int coordinatePrecision = 2;
    private boolean exportMulticenterSgroups = true;
    private boolean exportLinkNodes = true;

    // lone pair atom coords:
    private double[][] lonePairCoordinates = null;
    // owner atom index of each lone pair, with parity flags in the upper bits
    private int[] lonePairIndices = null;

    /**
     * Each lonePairIndices entry keeps the owner's atom index in the low 16 bits, so indices must
     * stay below 65536, and may carry one of the two parity flags in bits 16 and 17.
     */
    private static final int ATOM_INDEX_MASK = 0xFFFF;
    private static final int PARITY_CLOCKWISE_FLAG = 0x10000;
    private static final int PARITY_ANTICLOCKWISE_FLAG = 0x20000;
    private static final int PARITY_FLAG_MASK =
            PARITY_CLOCKWISE_FLAG | PARITY_ANTICLOCKWISE_FLAG;


    @Override
    protected void getOptionDescriptors(String formatName, String productName, List descriptors) {
        // The cxsmiles and cxsmarts names are mapped to plain smiles and smarts, so the parent
        // adds the descriptors of the base format before this class adds its own.
        super.getOptionDescriptors(
                formatName.startsWith("cxsmiles") ? "smiles" :
                        formatName.startsWith("cxsmarts") ? "smarts" : formatName, null, descriptors);
        // These descriptors come from the resource bundle named after this class, so they are
        // added after the base-format ones.
        getOptionDescriptors(LocaleUtil.getResourceBundle(CxsmilesExport.class.getName(), null),
                formatName, null, descriptors);
    }


    /**
     * Lets the parent parse the options first, then forces SMARTS mode for the cxsmarts format; an
     * existing true value of cxsmartsMode is kept because of the OR.
     */
    public Object open(String options) throws MolExportException {
        final Object result = super.open(options);

        // The cxsmarts format also switches on SMARTS mode.
        cxsmartsMode |= isCxsmarts();

        return result;
    }


    /**
     * Column header used for the SMILES text, chosen by the same format test that open uses.
     */
    protected String getSMILESColumnName() {
        return isCxsmarts() ? "CxSMARTS" : "CxSMILES";
    }

    private boolean isCxsmarts() {
        String format = getFormat();
        // The format name must equal "cxsmarts" after lowercasing; a null format counts as not
        // cxsmarts.
        return format != null && format.toLowerCase().equals("cxsmarts");
    }


    /**
     * Returns the position after the consumed option, so the caller can continue from there.
     */
    protected int parseOption(String options, int pos) throws IllegalArgumentException {
        int origPos = pos;
        // Options the parent recognises take priority; if the parent advanced the position, this
        // class does not look at the text.
        pos = super.parseOption(options, origPos);
        if (pos != origPos)
            return pos;

        // Reads an optional sign before the option letter. A sign value of 0 means "only the
        // listed sections", and any sign of 0 or above turns the chosen section on.
        pos = parseCharIfOptionSign(options, pos);
        int tag = getOptionSign();

        // disableAllOptions clears flags only while nine of them are still all set, so only the
        // first zero-sign option clears them. For example, zero-sign 'e' followed by zero-sign 'l'
        // clears all flags, sets e, then just sets l, which leaves e and l on.
        if (tag == 0)
            disableAllOptions();

        char c = options.charAt(pos);
        if (c == 'e') {
            exportStereoGroups = tag >= 0;
            ++pos;
        } else if (c == 'l') {
            exportLabels = tag >= 0;
            ++pos;
        } else if (c == 'w') {
            exportBondStereo = tag >= 0;
            ++pos;
        } else if (c == 'f') {
            exportFragments = tag >= 0;
            ++pos;
        } else if (c == 'd') {
            exportDoubleBondStereo = tag >= 0;
            ++pos;
        } else if (c == 'p') {
            exportTetrahedralStereo = tag >= 0;
            ++pos;
        } else if (c == 'R') {
            exportRadicals = tag >= 0;
            ++pos;
        } else if (c == 'L') {
            exportLonePairs = tag >= 0;
            ++pos;
        } else if (c == 'm') {
            exportMulticenterSgroups = tag >= 0;
            ++pos;
        } else if (c == 'N') {
            exportLinkNodes = tag >= 0;
            ++pos;
        } else if (c == 'c') {
            exportAtomCoordinates = tag >= 0;
            int i = pos + 1;
            int prec = 0;
            while (i < options.length()) {
                char num = options.charAt(i);
                if (num < '0' || num > '9')
                    break;
                prec = prec * 10 + (num - '0');
                i++;
            }
            // A parsed value of 0 means no digits or only zeros, so the previous precision stays.
            coordinatePrecision = prec > 0 ? prec : coordinatePrecision;
            // Returns the index after the last digit, so for "c12" starting at 'c' the result is
            // that position plus 3.
            return i;
        }

        return pos;
    }


    /**
     * Only acts when nine flags are all set; exportFragments is not part of the test but is
     * cleared with the rest, and the coordinate flag is left alone.
     */
    void disableAllOptions() {
        if (exportStereoGroups && exportLabels && exportBondStereo
                && exportDoubleBondStereo && exportTetrahedralStereo
                && exportRadicals && exportLonePairs && exportMulticenterSgroups
                && exportLinkNodes) {
            exportStereoGroups = false;
            exportLabels = false;
            exportBondStereo = false;
            exportFragments = false;
            exportDoubleBondStereo = false;
            exportTetrahedralStereo = false;
            exportRadicals = false;
            exportLonePairs = false;
            exportMulticenterSgroups = false;
            exportLinkNodes = false;
        }
    }


    /**
     * Returns <code>true</code> if <code>mol</code> can be described by CXSMILES.
     * @param mol the molecule to check for compatibility with CXSMILES.
     * @return <code>true</code> if <code>mol</code> can be described by CXSMILES.
     */
    public static boolean canBeDescribedByCxsmiles(Molecule mol) {
        // R-groups and S-groups are checked on the whole molecule before any atom. An empty
        // molecule passes both checks and gives true.
        if (hasBlockingFeatures(mol))
            return false;
        for (int i = 0, cnt = mol.getAtomCount(); i < cnt; i++)
            if (isCxsmilesIncompatibleAtom(mol.getAtom(i)))
                return false;
        return true;
    }


    /**
     * Returns <code>true</code> if <code>mol</code> can be described by CXSMARTS.
     * @param mol the molecule to check for compatibility with CXSMARTS.
     * @return <code>true</code> if <code>mol</code> can be described by CXSMARTS.
     */
    public static boolean canBeDescribedByCxsmarts(Molecule mol) {
        // R-groups do not block CXSMARTS here, unlike hasBlockingFeatures, so only the S-group
        // test and the per-atom test apply.
        if (hasBlockingSgroups(mol))
            return false;
        for (int i = 0, cnt = mol.getAtomCount(); i < cnt; i++)
            if (isCxsmartsOnlyAtom(mol.getAtom(i)))
                return false;
        return true;
    }


    /**
     * Returns <code>true</code> if <code>mol</code> has S-groups or R-groups that CXSMILES cannot describe.
     * @param mol the molecule to check for blocking features.
     * @return <code>true</code> if <code>mol</code> has blocking features for CXSMILES.
     */
    static boolean hasBlockingFeatures(Molecule mol) {
        if (hasBlockingSgroups(mol))
            return true;
        // An RgMolecule blocks CXSMILES only when it has at least one R-group definition.
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0)
            return true;
        return false;
    }

    /**
     * Only the S-group type test applies at present.
     */
    static boolean hasBlockingSgroups(Molecule mol) {
        if (hasUnsupportedSgroupType(mol))
            return true;
        return false;
    }

    private static boolean hasUnsupportedSgroupType(Molecule mol) {
        int count = mol.getSgroupCount();
        for (int i = 0; i < count; i++) {
            int type = mol.getSgroup(i).getType();
            // Any S-group whose type is not one of 0, 14 or 10 blocks export; a molecule without
            // S-groups passes.
            if (type != 0 && type != 14 && type != 10)
                return true;
        }
        return false;
    }


    /**
     * Returns <code>true</code> if atom is CXSMILES incompatible.
     * This method checks the atom properties that are not representable by CXSMILES.
     * @param atom the atom to check for CXSMILES incompatibility.
     * @return <code>true</code> if atom is CXSMILES incompatible.
     */
    static boolean isCxsmilesIncompatibleAtom(MolAtom atom) {
        int atno = atom.getAtno();
        int queryArom = atom.getQueryAromaticity();
        // Atomic numbers 110, 238 and 113 pass isCxsmartsOnlyAtom but are rejected here, so such
        // atoms can be written as CXSMARTS but not as CXSMILES. Any SMARTS property not excluded
        // by "av", a non-empty query string, flag bit 0x40 or query aromaticity 3 also reject the
        // atom.
        return isCxsmartsOnlyAtom(atom) ||
                atno == 110 ||
                atno == 238 ||
                atno == 113 ||
                atom.hasSMARTSPropsExcluding("av") ||
                atom.getQuerystr() != null && atom.getQuerystr().length() != 0 ||
                (atom.getFlags() & 0x40) != 0 ||
                queryArom == 3;
    }

    /**
     * Returns <code>true</code> if the atom cannot be described by CXSMARTS
     * (and therefore not by CXSMILES either).
     * @param atom the atom to check.
     * @return <code>true</code> if atom is CXSMARTS incompatible.
     */
    static boolean isCxsmartsOnlyAtom(MolAtom atom) {
        int atno = atom.getAtno();
        // True for any atomic number above 109 except the seven listed. For example, 111, which
        // preconvert treats as a lone pair, gives true, while 118 gives false.
        return atno > 109 &&
                atno != 112 &&
                atno != 115 &&
                atno != 117 &&
                atno != 110 &&
                atno != 238 &&
                atno != 113 &&
                atno != 118;
    }


    /**
     * Returns the graph that convert will write. Lone pairs are removed from it, and their data
     * stays in lonePairIndices and lonePairCoordinates.
     */
    protected MoleculeGraph preconvert(MoleculeGraph mol) {
        // The result may be the same object as mol; the identity test below depends on that.
        MoleculeGraph res = preconvert(mol, true, 1, false);
        // Lone-pair data of the previous molecule must not carry over to this one.
        lonePairIndices = null;
        lonePairCoordinates = null;
        // Assigns and tests in one step; without explicit lone pairs the graph is returned as it
        // is and the lone-pair fields stay null.
        if (this.hasLonePairs = res.hasExplicitLonePairs()) {

            // removeExplicitLonePairs changes the graph it is given, so when the parent returned
            // the input itself, a different object is made first. It is the document's main graph
            // clone when a document exists, and a plain clone otherwise.
            if (res == mol) {
                MDocument doc = res.getDocument();
                res = doc != null
                        ? doc.cloneMainMoleculeGraph()
                        : (MoleculeGraph)res.clone();
            }

            if (this.exportLonePairs) {
                // Lone pairs are counted first so that lpIndices has one entry per lone pair atom.
                int atomCount = res.getAtomCount();
                int lpCount = 0;
                int lonePairsSeen = 0;
                for (int i = 0; i < atomCount; i++) {
                    if (res.getAtom(i).getAtno() == 111) // lone pair
                        lpCount++;
                }
                int[] lpIndices = new int[lpCount];

                // Coordinate rows are allocated only when coordinates are exported; otherwise
                // lonePairCoordinates stays null.
                if (this.exportAtomCoordinates) {
                    lonePairCoordinates = new double[lpCount][3];
                }

                int atomIndex = 0;
                for (int i = 0; i < atomCount; i++) { // Iterating over atoms
                    int lpIndex = 0;
                    MolAtom a = res.getAtom(i);
                    if (a.getAtno() == 111) {
                        lonePairsSeen++;
                    } else { // Atom is not a lone pair

                        // Store its lone pair indices in a separate array
                        int delta = 0;
                        // The gap between all bonds and real bonds gives the number of entries
                        // this atom adds, one per lone pair.
                        if ((delta = a.getBondCount() - a.getRealBondCount()) > 0) {
                            lpIndex = atomIndex;
                            for (int j = 0; j < delta; j++) {
                                // Stores the atom's index after the lone pairs before it are
                                // removed. For example, with atoms C, lone pair, O and two lone
                                // pairs on O, O at index 2 has one lone pair before it, so it gets
                                // two entries of 1.
                                lpIndices[atomIndex++] = i - lonePairsSeen;
                            }
                            int parityFlag = 0;
                            int localParity = 0;
                            // Only the last entry for the atom carries its parity: local parity 16
                            // becomes the clockwise flag and 32 the anticlockwise flag, and any
                            // other value adds no flag.
                            if ((localParity = res.getLocalParity(i)) > 0) {
                                parityFlag = (localParity == 16 ? PARITY_CLOCKWISE_FLAG :
                                        localParity == 32 ? PARITY_ANTICLOCKWISE_FLAG :
                                                0);

                                lpIndices[atomIndex - 1] |= parityFlag;
                            }

                            // Walks the ligands from last to first and fills coordinate rows
                            // starting at the atom's first entry, so rows follow lpIndices order.
                            // The loop is skipped when coordinates are not exported.
                            for (int j = a.getBondCount() - 1; this.exportAtomCoordinates && j >= 0; j--) {
                                MolAtom lpAtom = (MolAtom)a.getLigand(j);
                                if (lpAtom.getAtno() == 111) {
                                    this.lonePairCoordinates[lpIndex][0] = lpAtom.getX();
                                    this.lonePairCoordinates[lpIndex][1] = lpAtom.getY();
                                    this.lonePairCoordinates[lpIndex++][2] = lpAtom.getZ();
                                }
                            }
                        }
                    }
                }
                // Stored only when lone pairs are exported; otherwise the field stays null, but
                // the lone pairs are still removed below.
                this.lonePairIndices = lpIndices;
            }

            // Removal happens in every case with lone pairs, so no section sees lone-pair atoms in
            // the graph.
            res.removeExplicitLonePairs();
        }
        return res;
    }


    /**
     * Returns the index unchanged for ordinary atoms and Integer.MAX_VALUE for an atom with atomic
     * number 111, so such atoms sort after all others.
     */
    final static int toIndexSkippingLonePairs(int nodeIndex, MoleculeGraph mg) {
        return mg.getAtom(nodeIndex).getAtno() != 111 ?
                nodeIndex : Integer.MAX_VALUE;
    }


    /**
     * Builds the SMILES text through the parent, then appends the extension block to the same
     * stringBuffer and returns the whole buffer as one line.
     */
    public Object convert(Molecule mol) throws MolExportException {
        stereoKeys = null;
        converting = true;

        // The sections below read graph, atomOrder, ranks, canonicalIndex and bondFlags as they
        // stand after this call.
        super.toSMILES(mol);

        RxnMolecule rxn = null;
        // For an RgMolecule the reaction is taken from its root, so a reaction with R-group
        // definitions still gets a fragment section.
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            Molecule root = ((RgMolecule)mol).getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule)root;
            }
        }

        // The wedge-bond scan runs only when the 'w' section is enabled.
        boolean hasStereo = this.exportBondStereo ? this.hasStereoBonds(graph) : false;

        boolean some = false;
        int start = stringBuffer.length();
        // The opening " |" is written in advance; start records where it began so it can be
        // removed if no section writes anything.
        stringBuffer.append(" |");
        if (exportStereoGroups)
            some |= appendStereoGroups(graph, atomOrder);
        if (hasStereo) {
            // Stereo keys are computed only on first need and then shared by the wedge, cis/trans
            // and multicenter sections.
            if (stereoKeys == null) {
                stereoKeys = computeStereoKeys(graph, atomOrder, ranks, tieBreakers, invariants);
            }
            some |= appendBondStereo(graph, stereoKeys, canonicalIndex);
        }
        if (exportLabels)
            some |= appendAliases(graph, atomOrder);
        if (exportFragments && rxn != null)
            some |= appendFragments(rxn);
        if (exportDoubleBondStereo) {
            if (stereoKeys == null) {
                stereoKeys = computeStereoKeys(graph, atomOrder, ranks, tieBreakers, invariants);
            }
            some |= appendDoubleBondStereo(graph, stereoKeys, canonicalIndex);
        }

        if ( exportLonePairs && hasLonePairs ) {
            some |= appendLonePairs(graph, canonicalIndex);
        }

        if (exportTetrahedralStereo) {
            some |= appendTetrahedralStereo(graph, atomOrder, canonicalIndex);
        }
        if (exportRadicals)
            some |= appendRadicals(graph, atomOrder);
        if (exportMulticenterSgroups) {
            if (stereoKeys == null) {
                stereoKeys = computeStereoKeys(graph, atomOrder, ranks, tieBreakers, invariants);
            }
            some |= appendMulticenterSgroups(graph, atomOrder, canonicalIndex, stereoKeys);
        }
        if (exportLinkNodes) {
            some |= appendLinkNodes(graph, atomOrder, canonicalIndex);
        }
        if (exportAtomCoordinates)
            some |= appendAtomCoordinates(graph, atomOrder);
        int end = stringBuffer.length();
        // Every section ends with ',', so the last character is swapped for the closing '|'. For
        // example, " |a:1,3," becomes " |a:1,3|".
        if (some) {
            stringBuffer.setCharAt(end - 1, '|');
        }else {
            // No section wrote anything, so the buffer goes back to where it stood before " |" was
            // added.
            stringBuffer.setLength(start);
        }
        if (this.pendingCleanup) {
            flushPending();
        }

        // Extra labels go after the closing '|', not inside the block.
        if (extraLabels != null) {
            appendExtraLabels(graph, extraLabels, stringBuffer, extraLabelOffset);
        }

        // Each converted molecule ends with a newline.
        stringBuffer.append('\n');

        return stringBuffer.toString();
    }


    /**
     * True as soon as one bond has stereo value 48; the result decides whether the 'w' section is
     * attempted.
     */
    boolean hasStereoBonds(MoleculeGraph mol) {
        int count = mol.getBondCount();
        for (int i = 0; i < count; ++i) {
            MolBond mb = mol.getBond(i);
            if (mb.getStereo1(null) == 48) {
                return true;
            }
        }
        return false;
    }


    /**
     * Lists atoms by their position in atomOrder: type 1 under "a:", type 2 under "o<n>:" and type
     * 3 under "&<n>:", where n is the atom's stereo group number. Returns true when any group or
     * the "r," mark was written.
     */
    boolean appendStereoGroups(MoleculeGraph mol, int[] atomOrder) {
        int count = atomOrder.length;
        int[] absStereoGroup = null;
        int[][] relStereoGroups = new int[count][];
        int[][] andGroups = new int[count][];
        boolean changed = false;
        boolean nonRabs = false;
        // The last slot holds the count of absolute atoms, so the array needs one extra element.
        absStereoGroup = new int[count + 1];
        for (int i = 0; i < count; ++i) {
            MolAtom a = mol.getAtom(atomOrder[i]);
            if (a.getStereoGroupType() == 1) {
                // Reads the current count, stores the position and writes back the count, which
                // keeps the list and its length in one array.
                int n = absStereoGroup[absStereoGroup.length - 1];
                absStereoGroup[n++] = i;
                absStereoGroup[absStereoGroup.length - 1] = n;
                changed = true;
            } else if (a.getStereoGroupType() == 2) {
                int refi = a.getStereoGroupNumber();
                // Group numbers can exceed the atom count, so the outer array is widened to hold
                // number refi. Each inner list grows by one element per atom, which keeps it
                // exactly full.
                if (refi >= relStereoGroups.length) {
                    int[][] tmp = new int[refi + 1][];
                    System.arraycopy(relStereoGroups, 0, tmp, 0, relStereoGroups.length);
                    relStereoGroups = tmp;
                }
                if (relStereoGroups[refi] == null) {
                    relStereoGroups[refi] = new int[1];
                } else {
                    int[] tmp = new int[relStereoGroups[refi].length + 1];
                    System.arraycopy(relStereoGroups[refi], 0, tmp, 0, relStereoGroups[refi].length);
                    relStereoGroups[refi] = tmp;
                }
                relStereoGroups[refi][relStereoGroups[refi].length - 1] = i;
                changed = true;
            } else if (a.getStereoGroupType() == 3) {
                int refi = a.getStereoGroupNumber();
                if (refi >= andGroups.length) {
                    int[][] tmp = new int[refi + 1][];
                    System.arraycopy(andGroups, 0, tmp, 0, andGroups.length);
                    andGroups = tmp;
                }
                if (andGroups[refi] == null) {
                    andGroups[refi] = new int[1];
                } else {
                    int[] tmp = new int[andGroups[refi].length + 1];
                    System.arraycopy(andGroups[refi], 0, tmp, 0, andGroups[refi].length);
                    andGroups[refi] = tmp;
                }
                andGroups[refi][andGroups[refi].length - 1] = i;
                changed = true;
            }
            // Any parity other than 0 and 48 counts toward the relative mark below.
            int sf = mol.getParity(i);
            if (sf != 0 && sf != 48) {
                nonRabs = true;
            }
        }
        int n = (absStereoGroup != null ? absStereoGroup[absStereoGroup.length - 1] : 0);
        // "r," is written only when no atom has a stereo group, the molecule is not marked
        // absolute, and some parity was seen; the return value below follows the same test.
        if (!changed && !mol.isAbsStereo() && nonRabs) {
            stringBuffer.append("r,");
        }
        if (n > 0) {
            stringBuffer.append("a:");
        }
        // Output order is the absolute list first, then the "o" groups and then the "&" groups in
        // increasing group number. For example, positions 0 and 2 in AND group 1 give "&1:0,2,".
        for (int i = 0; i < n; ++i) {
            stringBuffer.append(absStereoGroup[i] + ",");
        }
        for (int i = 0; i < relStereoGroups.length; ++i) {
            if (relStereoGroups[i] != null) {
                stringBuffer.append("o" + i + ":");
                for (int j = 0; j < relStereoGroups[i].length; ++j) {
                    stringBuffer.append(relStereoGroups[i][j] + ",");
                }
            }
        }
        for (int i = 0; i < andGroups.length; ++i) {
            if (andGroups[i] != null) {
                stringBuffer.append("&" + i + ":");
                for (int j = 0; andGroups[i] != null && j < andGroups[i].length; ++j) {
                    stringBuffer.append(andGroups[i][j] + ",");
                }
            }
        }
        if (!changed && (mol.isAbsStereo() || !nonRabs)) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * For each bond with stereo value 48, writes the canonical index of its first node, '.', and
     * the bond's stereo key, so node canonical index 4 with key 3 gives "w:4.3,".
     */
    boolean appendBondStereo(MoleculeGraph mol, int[] stereoKeys, int[] canonicalIndex) {
        int count = stereoKeys.length;
        boolean changed = false;
        int pos = stringBuffer.length();
        stringBuffer.append("w:");
        for (int i = 0; i < count; ++i) {
            MolBond b = mol.getBond(i);
            if (b.getStereo1(null) == 48) {
                int ni = mol.indexOf(b.getNode1());
                stringBuffer.append(canonicalIndex[ni] + "."
                                + stereoKeys[i] + ",");
                changed = true;
            }
        }
        if (!changed) {
            stringBuffer.setLength(pos);
        }
        return changed;
    }


    /**
     * Writes one field per atom in atomOrder, separated by ';', holding the alias string, "_p" for
     * atomic number 117 or "_R<n>" for atomic number 115. With atoms C, R-group 1 and C, the
     * buffer becomes "$;_R1;;", and the last ';' turns into '$', giving "$;_R1;$,".
     */
    boolean appendAliases(MoleculeGraph mol, int[] atomOrder) {
        int count = atomOrder.length;
        boolean changed = false;
        int pos = stringBuffer.length();
        stringBuffer.append("$");
        for (int i = 0; i < count; ++i) {
            MolAtom a = mol.getAtom(atomOrder[i]);
            String aliasstr = a.getAliasstr();
            if (aliasstr != null) {
                stringBuffer.append(aliasstr);
                changed = true;
            }
            int atno = a.getAtno();
            // "_p" alone does not count as content, so a molecule whose only special atoms have
            // number 117 gets no alias section.
            if (atno == 117) {
                stringBuffer.append("_p");
            } else if (atno == 115) {
                int rgroup = a.getRgroup();
                stringBuffer.append("_R" + rgroup);
                changed = true;
            }
            stringBuffer.append(";");
        }
        int end = stringBuffer.length();
        // The trailing ';' of the last atom becomes the closing '$'.
        if (changed) {
            stringBuffer.setCharAt(end - 1, '$');
            stringBuffer.append(",");
        } else {
            stringBuffer.setLength(pos);
        }

        return changed;
    }


    /**
     * Numbers fragments across reactants, agents and products in that order. A component with more
     * than one fragment writes its fragment numbers joined by '.' and ended by ','.
     */
    boolean appendFragments(RxnMolecule rxn) {
        boolean result = false;
        int pos = stringBuffer.length();
        stringBuffer.append("f:");
        // The offset grows by every component's fragment count, including single-fragment ones, so
        // numbering stays global. For example, reactant 0 with one fragment and reactant 1 with
        // two give "f:1.2,".
        int fragOffset = 0;
        for (int i = 0, n = rxn.getReactantCount(); i < n; ++i) {
            int fragCount = rxn.getReactant(i).getFragCount();
            if (fragCount > 1) {
                for (int j = 0; j < fragCount; ++j) {
                    if (j + 1 < fragCount) {
                        stringBuffer.append((fragOffset + j) + ".");
                    } else {
                        stringBuffer.append((fragOffset + j) + ",");
                    }
                }
                result = true;
            }
            fragOffset += fragCount;
        }
        for (int i = 0, n = rxn.getAgentCount(); i < n; ++i) {
            int fragCount = rxn.getAgent(i).getFragCount();
            if (fragCount > 1) {
                for (int j = 0; j < fragCount; ++j) {
                    if (j + 1 < fragCount) {
                        stringBuffer.append((fragOffset + j) + ".");
                    } else {
                        stringBuffer.append((fragOffset + j) + ",");
                    }
                }
                result = true;
            }
            fragOffset += fragCount;
        }
        for (int i = 0, n = rxn.getProductCount(); i < n; ++i) {
            int fragCount = rxn.getProduct(i).getFragCount();
            if (fragCount > 1) {
                for (int j = 0; j < fragCount; ++j) {
                    if (j + 1 < fragCount) {
                        stringBuffer.append((fragOffset + j) + ".");
                    } else {
                        stringBuffer.append((fragOffset + j) + ",");
                    }
                }
                result = true;
            }
            fragOffset += fragCount;
        }

        if (!result) {
            stringBuffer.setLength(pos);
        }

        return result;
    }


    /**
     * First rewrites each double bond's cis/trans flag so that it refers to the neighbours with
     * the lowest canonical index at each end. Then lists bond positions under "c:" and "t:". Each
     * pass over bondFlags writes the new flags back into that array.
     */
    boolean appendDoubleBondStereo(MoleculeGraph mol, int[] stereoKeys, int[] canonicalIndex) {
        int[][] ctab = mol.getCtab();
        int[][] bfs = bondFlags;

        // bond flags: 0x20000 marks cis, 0x40000 marks trans
        final int parityClearMask = 0x60000;
        for (int i = 0; i < bfs.length; ++i) { // iterate over bonds
            MolBond b = mol.getBond(i);
            int btype = b.getType();
            int bi = stereoKeys[i];
            // bondFlags is indexed by stereo key; slot 0 holds the flags and slots 1 and 2 hold
            // the two atoms of the bond.
            int parby = bfs[bi][0];
            // Only double bonds with exactly one of the two flags set are changed; none set or
            // both set are left as they are.
            if (btype == 2 && (parby & parityClearMask) != 0 && (parby & parityClearMask) != parityClearMask) {
                int atomi1 = bfs[bi][1];
                int atomi2 = bfs[bi][2];
                int repi1 = 0;
                int repi2 = 0;
                // At each end, the reference is the neighbour other than the opposite end with the
                // smallest canonical index.
                int minKey1 = Integer.MAX_VALUE;
                int minKey2 = Integer.MAX_VALUE;
                int[] adj = ctab[atomi1];
                for (int j = 0; j < adj.length; ++j) {
                    int ai = adj[j];
                    int key = canonicalIndex[ai];
                    if (ai != atomi2 && key < minKey1) {
                        minKey1 = key;
                        repi1 = ai;
                    }
                }
                adj = ctab[atomi2];
                for (int j = 0; j < adj.length; ++j) {
                    int ai = adj[j];
                    int key = canonicalIndex[ai];
                    if (ai != atomi1 && key < minKey2) {
                        minKey2 = key;
                        repi2 = ai;
                    }
                }
                // The trans flag maps to 64 and the cis flag to 128 for transformCT. A result of
                // 128 is read back as cis, and any other result as trans.
                int newParity = (parby & 0x40000) != 0 ? 64 : (parby & 0x20000) != 0 ? 128 : 0;
                int parity = b.transformCT(mol.getAtom(repi1), mol.getAtom(repi2), newParity);
                parby &= ~parityClearMask;
                parby |= (parity == 128 ? 0x20000 : 0x40000);
                bfs[bi][0] = parby;
            }
        }
        boolean changed = false;
        int pos = stringBuffer.length();
        int bondCount = stereoKeys.length;
        stringBuffer.append("c:");
        // Here the slot index itself is written, so for example cis at slot 2 and trans at slots 0
        // and 5 give "c:2,t:0,5,".
        for (int i = 0; i < bondCount; ++i) {
            if ((bfs[i][0] & 0x20000) != 0) {
                stringBuffer.append(i + ",");
                changed = true;
            }
        }
        if (!changed) {
            stringBuffer.setLength(pos);
        }
        int pos2 = stringBuffer.length();
        boolean changed2 = false;
        stringBuffer.append("t:");
        for (int i = 0; i < bondCount; ++i) {
            if ((bfs[i][0] & 0x40000) != 0) {
                stringBuffer.append(i + ",");
                changed2 = true;
            }
        }
        if (!changed2) {
            stringBuffer.setLength(pos2);
        }
        if (!changed && !changed2) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Atoms go under "@:" or "@@:" by their position in atomOrder, and lone-pair owners by their
     * canonical index. The two halves must stay identical apart from the 16 versus 32 test.
     */
    boolean appendTetrahedralStereo(MoleculeGraph mol, int[] atomOrder, int[] canonicalIndex) {
        int[][] ctab = mol.getCtab();
        int count = atomOrder.length;
        boolean changed = false;
        int pos = stringBuffer.length();
        stringBuffer.append("@:");
        for (int i = 0; i < count; ++i) {
            int ai = atomOrder[i];
            // Only the two parity bits are kept; 0 and 48 (both bits) are skipped as having no
            // single sense.
            int parity = mol.getLocalParity(ai) & 0x30;
            if (parity != 0 && parity != 48) {
                int[] adj = ctab[ai];
                int ki = parity;
                int atomIndex1 = adj[0];
                int atomIndex2 = adj[1];
                int atomIndex3 = adj[2];
                // A missing fourth neighbour is given Integer.MAX_VALUE in both parity calls, so
                // it counts as last in both orders.
                int atomIndex4 = adj.length == 4 ? adj[3] : Integer.MAX_VALUE;
                int naturalPar = MolAtom.paritySign(atomIndex1, atomIndex2, atomIndex3, atomIndex4);
                int ranks1234 = MolAtom.paritySign(canonicalIndex[atomIndex1],
                                                   canonicalIndex[atomIndex2],
                                                   canonicalIndex[atomIndex3],
                                                   (adj.length == 4 ? canonicalIndex[atomIndex4] : Integer.MAX_VALUE));
                // When the graph order and the canonical order of the neighbours differ in
                // permutation parity, the sense is swapped; 16 XOR 0x30 gives 32 and back.
                if (naturalPar != ranks1234) {
                    ki = (ki ^ 0x30);
                }
                // An atom is written only when its local parity differs in these bits from
                // getParity for the same atom.
                if (ki == 16 &&
                    parity != (mol.getParity(ai) & 0x0030)) {
                    stringBuffer.append(i + ",");
                    changed = true;
                }
            }
        }
        for(int i = 0, n = lonePairIndices == null ? 0 : lonePairIndices.length;
            i < n; ++i) {
            int lpi = lonePairIndices[i];
            // Lone-pair owners are read from the flags stored by preconvert. The index already
            // refers to the graph after removal, so ctab[idx] lists the remaining neighbours, and
            // at least three are read.
            int idx = lpi & ATOM_INDEX_MASK;
            int par = lpi & PARITY_FLAG_MASK;
            if(par != 0) {
                int parity = par == PARITY_CLOCKWISE_FLAG
                    ? 16 : par == PARITY_ANTICLOCKWISE_FLAG
                    ? 32 : 0;
                int ki = parity;

                // The lone pair is the implied fourth neighbour, so the fourth argument is always
                // Integer.MAX_VALUE.
                int[] adj = ctab[idx];
                int atomIndex1 = adj[0];
                int atomIndex2 = adj[1];
                int atomIndex3 = adj[2];
                int naturalPar = MolAtom.paritySign(atomIndex1, atomIndex2, atomIndex3, Integer.MAX_VALUE);
                int ranks1234 = MolAtom.paritySign(canonicalIndex[atomIndex1],
                                                   canonicalIndex[atomIndex2],
                                                   canonicalIndex[atomIndex3],
                                                   Integer.MAX_VALUE);
                if (naturalPar != ranks1234) {
                    ki = (ki ^ 0x30);
                }

                if(ki == 16) {
                    stringBuffer.append(canonicalIndex[idx] + ",");
                    changed = true;
                }
            }
        }
        if (!changed) {
            stringBuffer.setLength(pos);
        }
        int pos2 = stringBuffer.length();
        boolean changed2 = false;
        stringBuffer.append("@@:");
        for (int i = 0; i < count; ++i) {
            int ai = atomOrder[i];
            int parity = mol.getLocalParity(ai) & 0x30;
            if (parity != 0 && parity != 48) {
                int[] adj = ctab[ai];
                int ki = parity;
                int atomIndex1 = adj[0];
                int atomIndex2 = adj[1];
                int atomIndex3 = adj[2];
                int atomIndex4 = adj.length == 4 ? adj[3] : Integer.MAX_VALUE;
                int naturalPar = MolAtom.paritySign(atomIndex1, atomIndex2, atomIndex3, atomIndex4);
                int ranks1234 = MolAtom.paritySign(canonicalIndex[atomIndex1],
                                                   canonicalIndex[atomIndex2],
                                                   canonicalIndex[atomIndex3],
                                                   (adj.length == 4 ? canonicalIndex[atomIndex4] : Integer.MAX_VALUE));
                if (naturalPar != ranks1234) {
                    ki = (ki ^ 0x30);
                }
                if (ki == 32 &&
                    parity != (mol.getParity(ai) & 0x0030)) {
                    stringBuffer.append(i + ",");
                    changed2 = true;
                }
            }
        }
        for(int i = 0, n = lonePairIndices == null ? 0 : lonePairIndices.length;
            i < n; ++i) {
            int lpi = lonePairIndices[i];
            int idx = lpi & ATOM_INDEX_MASK;
            int par = lpi & PARITY_FLAG_MASK;
            if(par != 0) {
                int parity = par == PARITY_CLOCKWISE_FLAG
                    ? 16 : par == PARITY_ANTICLOCKWISE_FLAG
                    ? 32 : 0;

                int ki = parity;
                int[] adj = ctab[idx];
                int atomIndex1 = adj[0];
                int atomIndex2 = adj[1];
                int atomIndex3 = adj[2];
                int naturalPar = MolAtom.paritySign(atomIndex1, atomIndex2, atomIndex3, Integer.MAX_VALUE);
                int ranks1234 = MolAtom.paritySign(canonicalIndex[atomIndex1],
                                                   canonicalIndex[atomIndex2],
                                                   canonicalIndex[atomIndex3],
                                                   Integer.MAX_VALUE);
                if (naturalPar != ranks1234) {
                    ki = (ki ^ 0x30);
                }

                if (ki == 32) {
                    stringBuffer.append(canonicalIndex[idx] + ",");
                    changed2 = true;
                }
            }
        }
        if (!changed2) {
            stringBuffer.setLength(pos2);
        }
        if (!changed && !changed2) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Sections ^1 to ^5 list the positions of atoms whose radical value is 1, 2, 6, 10 and 3
     * respectively. Each section is dropped when empty, so an atom at position 4 with value 2
     * alone gives "^2:4,".
     */
    boolean appendRadicals(MoleculeGraph mol, int[] atomOrder) {
        int count = atomOrder.length;
        boolean radical1 = false;
        int pos = stringBuffer.length();
        stringBuffer.append("^1:");
        for (int i = 0; i < count; ++i) {
            MolAtom a = mol.getAtom(atomOrder[i]);
            if (a.getRadical() == 1) {
                stringBuffer.append(i + ",");
                radical1 = true;
            }
        }
        if (!radical1) {
            stringBuffer.setLength(pos);
        }
        boolean radical2 = false;
        pos = stringBuffer.length();
        stringBuffer.append("^2:");
        for (int i = 0; i < count; ++i) {
            MolAtom a = mol.getAtom(atomOrder[i]);
            if (a.getRadical() == 2) {
                stringBuffer.append(i + ",");
                radical2 = true;
            }
        }
        if (!radical2) {
            stringBuffer.setLength(pos);
        }
        boolean radical3 = false;
        pos = stringBuffer.length();
        stringBuffer.append("^3:");
        for (int i = 0; i < count; ++i) {
            MolAtom a = mol.getAtom(atomOrder[i]);
            if (a.getRadical() == 6) {
                stringBuffer.append(i + ",");
                radical3 = true;
            }
        }
        if (!radical3) {
            stringBuffer.setLength(pos);
        }
        boolean radical4 = false;
        pos = stringBuffer.length();
        stringBuffer.append("^4:");
        for (int i = 0; i < count; ++i) {
            MolAtom a = mol.getAtom(atomOrder[i]);
            if (a.getRadical() == 10) {
                stringBuffer.append(i + ",");
                radical4 = true;
            }
        }
        if (!radical4) {
            stringBuffer.setLength(pos);
        }
        boolean radical5 = false;
        pos = stringBuffer.length();
        stringBuffer.append("^5:");
        for (int i = 0; i < count; ++i) {
            MolAtom a = mol.getAtom(atomOrder[i]);
            if (a.getRadical() == 3) {
                stringBuffer.append(i + ",");
                radical5 = true;
            }
        }
        if (!radical5) {
            stringBuffer.setLength(pos);
        }
        if (!radical1 && !radical2 && !radical3 && !radical4 && !radical5) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Writes the owner's canonical index once per lone pair; two lone pairs on canonical atom 2
     * give "LP:2,2,". Relies on lonePairIndices filled by preconvert.
     */
    boolean appendLonePairs(MoleculeGraph mol, int[] canonicalIndex) {
        // Needs lonePairIndices to be non-null. convert calls this only when exportLonePairs and
        // hasLonePairs are both set, which are the conditions under which preconvert fills the
        // array.
        int count = lonePairIndices.length;
        boolean changed = false;
        int pos = stringBuffer.length();
        stringBuffer.append("LP:");
        for(int i = 0; i < count; ++i) {
            // The mask removes the parity flags before the canonical lookup.
            int idx = canonicalIndex[lonePairIndices[i] & ATOM_INDEX_MASK];
            stringBuffer.append(idx + ",");
            changed = true;
        }
        if(!changed) {
            stringBuffer.setLength(pos);
        }

        return changed;
    }


    /**
     * mol must be a Molecule. For each atom with atomic number 118, writes its position, ':', and
     * its S-group's atoms joined by '.', e.g. "m:5:1.2.3,". Coordinate bonds go under
     * "COORDINATE:" as the first atom's canonical index, '.', then the bond's stereo key.
     */
    boolean appendMulticenterSgroups(MoleculeGraph mol, int[] atomOrder,
                                     int[] canonicalIndex, int[] stereoKeys) {
        // The cast means this section fails for a graph that is not a Molecule.
        int count = atomOrder.length;
        boolean mulatomChanged = false;
        int pos = stringBuffer.length();
        stringBuffer.append("m:");
        for (int i = 0; i < count; ++i) {
            MolAtom a = mol.getAtom(atomOrder[i]);
            if (a.getAtno() == 118) {
                stringBuffer.append(i + ":");
                // The S-group's atoms are written by canonical index, each followed by '.'.
                MulticenterSgroup mulp = ((Molecule)mol).findContainingMulticenterSgroup(a);
                if (mulp != null) {
                    int ligandCount = mulp.getAtomCount();
                    for (int j = 0; j < ligandCount; ++j) {
                        int ai = mol.indexOf(mulp.getAtom(j));
                        stringBuffer.append(canonicalIndex[ai] + ".");
                    }
                    // Turns the trailing '.' after the last atom into the ',' that ends this
                    // entry.
                    stringBuffer.setCharAt(stringBuffer.length() - 1, ',');
                    mulatomChanged = true;
                }
            }
        }
        if (!mulatomChanged) {
            stringBuffer.setLength(pos);
        }

        boolean mulbondChanged = false;
        int pos2 = stringBuffer.length();
        int bondCount = stereoKeys.length;
        stringBuffer.append("COORDINATE:");
        for (int i = 0; i < bondCount; ++i) {
            MolBond b = mol.getBond(i);
            if (b.isCoordinate()) {
                int ni = mol.indexOf(b.getNode1());
                stringBuffer.append(canonicalIndex[ni] + "."
                                + stereoKeys[i] + ",");
                mulbondChanged = true;
            }
        }
        if (!mulbondChanged) {
            stringBuffer.setLength(pos2);
        }

        if (!mulatomChanged && !mulbondChanged) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * For each link-node atom, writes its position in atomOrder and its minimum and maximum
     * repetitions as "i:min.max".
     */
    boolean appendLinkNodes(MoleculeGraph mol, int[] atomOrder, int[] canonicalIndex) {
        boolean changed = false;
        int pos = stringBuffer.length();
        stringBuffer.append("LN:");
        int count = atomOrder.length;
        for (int i = 0; i < count; i++) {
            final MolAtom a = mol.getAtom(atomOrder[i]);
            if ( a.isLinkNode() ) {
                stringBuffer.append(i + ":")
                    .append(a.getMinRepetitions())
                    .append(".").append(a.getMaxRepetitions());

                if ( a.getBondCount() == 2 ) {
                    stringBuffer.append(",");
                } else {
                    // store attachment atoms
                    int oua0 = a.getLinkNodeOuterAtom(0);
                    // A negative result from getLinkNodeOuterAtom means no outer atom; it is kept
                    // negative and written as an empty field below, for example "3:1.4..5,".
                    if ( oua0 >= 0 ) {
                        oua0 = canonicalIndex[mol.indexOf(a.getLigand(oua0))];
                    }

                    int oua1 = a.getLinkNodeOuterAtom(1);
                    if ( oua1 >= 0 ) {
                        oua1 = canonicalIndex[mol.indexOf(a.getLigand(oua1))];
                    }

                    stringBuffer.append(".")
                        .append(oua0 >= 0 ? "" + oua0 : "")
                        .append(".")
                        .append(oua1 >= 0 ? "" + oua1 : "")
                        .append(",");
                }

                changed = true;
            }
        }

        if (!changed) {
            stringBuffer.setLength(pos);
        }

        return changed;
    }


    boolean appendAtomCoordinates(MoleculeGraph mol, int[] atomOrder) {
        // Locale.US keeps '.' as the decimal separator whatever the default locale is.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(coordinatePrecision);
        nf.setMinimumFractionDigits(0);
        // With zero minimum integer digits, 0.5 is written as ".5".
        nf.setMinimumIntegerDigits(0);
        final int count = atomOrder.length;
        boolean some = false;
        int pos = stringBuffer.length();
        stringBuffer.append("(");

        for (int i = 0; i < count; ++i) { // iterate over real atoms
            final MolAtom a = mol.getAtom(atomOrder[i]);
            final double x = a.getX();
            final double y = a.getY();
            final double z = a.getZ();

            // A zero component is written as an empty field, and an all-zero atom writes nothing
            // before its ';', so positions still line up by counting ';'. For example, (1.256,0,0)
            // then (0,0,0) at precision 2 gives "(1.26,,;;".
            if (!isZeroVector(x, y, z)) {

                stringBuffer.append(x == 0 ? "" : nf.format(x)).append(",")
                        .append(y == 0 ? "" : nf.format(y)).append(",")
                        .append(z == 0 ? "" : nf.format(z));
                some = true;
            }
            stringBuffer.append(";");
        }

        // Lone-pair coordinates follow the real atoms in the order of lonePairIndices. They never
        // set "some", so lone pairs alone do not produce the section.
        if (exportLonePairs && this.lonePairCoordinates != null) {
            for (int i = 0; i < this.lonePairCoordinates.length; i++) {
                double x = this.lonePairCoordinates[i][0];
                double y = this.lonePairCoordinates[i][1];
                double z = this.lonePairCoordinates[i][2];

                if (!isZeroVector(x, y, z)) {
                    stringBuffer.append(x == 0 ? "" : nf.format(x)).append(",")
                            .append(y == 0 ? "" : nf.format(y)).append(",")
                            .append(z == 0 ? "" : nf.format(z));
                }
                stringBuffer.append(";");
            }
        }
        int end = stringBuffer.length();
        // The last ';' becomes ')', so the example above ends as "(1.26,,;),".
        if (!some) {
            stringBuffer.setLength(pos);
        } else {
            stringBuffer.setCharAt(end - 1, ')');
            stringBuffer.append(",");
        }

        return some;
    }


    /**
     * Reorders the atom indices of a reaction so that agents follow the products:
     * indices in the agent range are shifted by the product atom count and
     * indices in the product range are moved back by the agent atom count.
     * Reactant indices are left unchanged.
     *
     * @param atomindices atom index table
     * @param rxn Reaction
     */
    static void shiftAtomIndicesForRxn(int[] atomindices, RxnMolecule rxn) {
        int ratomc = 0;
        int patomc = 0;
        int aratomc = 0;
        for (int r = 0; r < rxn.getReactantCount(); ++r) {
            Molecule reactant = rxn.getReactant(r);
            ratomc += reactant.getNodeCount();
        }
        for (int p = 0; p < rxn.getProductCount(); ++p) {
            Molecule product = rxn.getProduct(p);
            patomc += product.getNodeCount();
        }
        for (int a = 0; a < rxn.getAgentCount(); ++a) {
            Molecule agent = rxn.getAgent(a);
            aratomc += agent.getNodeCount();
        }
        // The test is on the position i, while the value stored there is changed. With 2 reactant
        // atoms, 1 agent atom and 3 product atoms, an identity table [0,1,2,3,4,5] becomes
        // [0,1,5,2,3,4].
        for (int i = 0; i < atomindices.length; ++i) {
            if (i >= ratomc) {
                if (i < ratomc + aratomc) {
                    atomindices[i] += patomc;
                } else {
                    atomindices[i] -= aratomc;
                }
            }
        }
    }


    /**
     * Uses exact comparison; -0.0 also counts as zero.
     */
    private static boolean isZeroVector(double x, double y, double z) {
        return x == 0 && y == 0 && z == 0;
    }


    /**
     * Always throws. The message starts with a newline and includes the graph written as SMARTS,
     * so g must be a Molecule for the cast to succeed.
     */
    static void throwUnsupportedFeatures(MoleculeGraph g) throws MolExportException {
        throw new MolExportException("\nSome features of " +
                        ((Molecule) g).toFormat("smarts:S") +
                        " cannot be converted to cxsmiles." +
                        " Try cxsmarts format.");
    }

}
