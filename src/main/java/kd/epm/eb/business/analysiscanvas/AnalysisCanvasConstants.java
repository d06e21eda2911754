/*
 * Names the box types of analysis canvases; each type carries the string value that getValue gives
 * back.
 */
package kd.epm.eb.business.analysiscanvas;

/**
 * Constants of the analysis canvases.
 */
public class AnalysisCanvasConstants {

    /** The type of a box of a canvas; the base box shows the data set's own data. */
    public enum BoxType {
        BASE("base");

        private final String value;

        BoxType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
