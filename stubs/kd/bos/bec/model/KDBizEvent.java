// Stand-in for the host platform's business event: its source, a JSON text.
package kd.bos.bec.model;

public class KDBizEvent {

    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
