package co.jalrizo.corelib;

/**
 * One line of the SIP log, as the reader thread hands it to the log viewer.
 */
public class TextLine {

    /**
     * The line without its terminator, as readLine returns it.
     */
    private String text;

    public TextLine(String text) {
        this.text = text;
    }

    public String Text() {
        return text;
    }
}
