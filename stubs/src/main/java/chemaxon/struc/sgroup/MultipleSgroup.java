// Stand-in for ChemAxon's chemaxon.struc.sgroup.MultipleSgroup: a multiple group (type 1, MUL in a
// molfile). Its first getAtomCount()/multiplier atoms are the repeating unit shown when contracted.
package chemaxon.struc.sgroup;

import chemaxon.struc.Molecule;
import chemaxon.struc.Sgroup;

public class MultipleSgroup extends Sgroup {
    private int multiplier = 1;

    public MultipleSgroup(Molecule parent, boolean expanded) {
        super(parent, 1);
        this.expanded = expanded;
    }

    public int getMultiplier() { return multiplier; }
    public void setMultiplier(int multiplier) { this.multiplier = multiplier; }
}
