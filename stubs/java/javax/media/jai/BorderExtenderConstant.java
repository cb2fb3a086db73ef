/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.BorderExtenderConstant), which no registry
 * serves: the constant values that the "border" operation fills its edges with.
 */
package javax.media.jai;

public class BorderExtenderConstant {

    private double[] constants;

    public BorderExtenderConstant(double[] constants) {
        this.constants = constants;
    }

    public double[] getConstants() {
        return constants;
    }
}
