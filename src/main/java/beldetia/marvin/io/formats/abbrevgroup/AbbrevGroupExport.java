/*
 * Turns a molecule into tab-separated text lines, one per Sgroup. Each line holds the group's
 * name, its SMILES, the positions of its attachment atoms within the SMILES atom order and, for
 * superatom groups, optional left and right names and a label center. A molecule without Sgroups
 * gives a single line named by its "abbreviation" property, or "Noname" when that is absent. open
 * also opens the inner SmilesExport that appendSmiles relies on, so it is called before convert.
 */
package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;

public class AbbrevGroupExport extends MolExportModule
{
    /**
     * One SMILES writer is reused for every line; appendSmiles reads its atom order right after
     * each toSMILES call, so those two calls must stay together.
     */
    private SmilesExport	smilesExport = new SmilesExport();

    protected void getOptionDescriptors(String fileType, String fileTypeFull, List descriptors)
    {
    }

    public Object open(String fileType) throws MolExportException {
        super.open(fileType);
        smilesExport.open(null);
        return null;
    }

    public Object convert(Molecule mol) throws MolExportException
    {
        // The inherited buffer is reused across calls, so it is emptied first and the result holds
        // only this molecule's lines.
        stringBuffer.setLength(0);

        if (mol.getSgroupCount() == 0) {
            String abbreviation = (String)mol.getProperty("abbreviation");
            if (abbreviation == null)
                abbreviation = "Noname";
            appendLine(mol, abbreviation, null, null, 0);
        }
        else {
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sgroup = mol.getSgroup(i);
                // Each group's atoms are cloned into their own structure, so the SMILES covers
                // that group alone and not the whole molecule.
                SelectionMolecule struct = sgroup.cloneStructure();
                if (sgroup instanceof SuperatomSgroup) {
                    SgroupAtom superatom = ((SuperatomSgroup)sgroup).getSuperAtom();
                    String leftName = superatom.getLeftName();
                    String rightName = superatom.getRightName();
                    int center = superatom.getLabelCenter();
                    appendLine(struct, sgroup.getSubscript(), leftName, rightName, center);
                }
                else
                    appendLine(struct, sgroup.getSubscript(), null, null, 0);
            }
        }
        
        return stringBuffer.toString();
    }

    /**
     * Line layout: name, TAB, SMILES, then one TAB-prefixed position per attachment point, then
     * the optional leftName=, rightName= and center= fields, then a newline. For example, a group
     * "Me" with SMILES "C" whose only atom has attach 1 gives "Me\tC\t1\n".
     */
    private void appendLine(MoleculeGraph mol, String name,
                            String leftName, String rightName, int center) throws MolExportException
    {
        stringBuffer.append(name);
        stringBuffer.append("\t");

        appendSmiles(mol);

        if (leftName != null) {
            stringBuffer.append("\tleftName=");
            stringBuffer.append(leftName);
        }

        if (rightName != null) {
            stringBuffer.append("\trightName=");
            stringBuffer.append(rightName);
        }

        // 0: no center written, -1: automatic center
        if (center != 0) {
            stringBuffer.append("\tcenter=");
            if (center == -1)
                stringBuffer.append("AUTO");
            else
                stringBuffer.append(String.valueOf(center));
        }

        stringBuffer.append('\n');
    }
    
    public boolean isCleanable()
    {
        return false;
    }

    private void appendSmiles(MoleculeGraph mol) throws MolExportException
    {
        String smiles = (String)smilesExport.toSMILES(mol);
        int[] smilesAtomOrder = smilesExport.getSmilesAtomOrder();
        // Drops a trailing newline from the SMILES so that the tab fields that follow stay on the
        // same line.
        if (smiles.endsWith("\n"))
            smiles = smiles.substring(0, smiles.length() - 1);
        stringBuffer.append(smiles);

        // Indexed by the atom's attach value (1 to 3; slot 0 is unused) and holds the 1-based
        // position of that atom in the SMILES output; 0 means the attachment point does not occur.
        int[] attachPoints = new int[4];
        for (int atomIdx = 0; atomIdx < mol.getAtomCount(); atomIdx++) {
            int attach = mol.getAtom(atomIdx).getAttach();
            if (attach > 0) {
                // Linear search from graph index to SMILES position: with smilesAtomOrder {2,0,1},
                // an atom at graph index 0 with attach 1 stores attachPoints[1] = 2.
                for (int i = 0; i < smilesAtomOrder.length; i++) {
                    if (smilesAtomOrder[i] == atomIdx) {
                        attachPoints[attach] = i + 1;
                        break;
                    }
                }
            }
        }
        for (int i = 1; i < attachPoints.length; i++) {
            int index = attachPoints[i];
            if (index > 0) {
                stringBuffer.append('\t');
                stringBuffer.append(String.valueOf(index));
                // Attach value 3 writes its position twice, so a position of 4 gives "\t4\t4".
                if (i == 3) {
                    stringBuffer.append('\t');
                    stringBuffer.append(String.valueOf(index));
                }
            }
        }
    }
}
