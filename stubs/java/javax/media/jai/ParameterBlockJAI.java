/*
 * Stand-in for Java Advanced Imaging (javax.media.jai.ParameterBlockJAI), which no registry
 * serves: a ParameterBlock that also holds parameters by name.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;
import java.util.HashMap;

public class ParameterBlockJAI extends ParameterBlock {

    private String operationName;
    private HashMap named = new HashMap();

    public ParameterBlockJAI(String operationName) {
        this.operationName = operationName;
    }

    /**
     * Accepts any name; JAI rejects names the operation lacks.
     */
    public ParameterBlockJAI setParameter(String name, Object value) {
        named.put(name.toLowerCase(), value);
        return this;
    }

    public Object getObjectParameter(String name) {
        return named.get(name.toLowerCase());
    }
}
