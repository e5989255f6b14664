// Stand-in for ChemAxon's chemaxon.struc.DPoint3: an atom position that compares by value.
package chemaxon.struc;

public class DPoint3 {
    private final double x, y, z;

    DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DPoint3 && ((DPoint3) o).x == x && ((DPoint3) o).y == y
            && ((DPoint3) o).z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }
}
