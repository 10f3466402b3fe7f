/*
 * Turns simple SVG path data into an android Path, with absolute M and L commands and Z or z for
 * close. parse reads one command character at a time through the shared position, and readPoint
 * consumes one coordinate pair after each M or L. Every other character is read and ignored. Any
 * exception stops parsing, and the path built up to that point is returned.
 */
package app.imaging;

import android.graphics.Path;
import android.graphics.PointF;

/**
 * Path parser for simple SVG contour path.
 *
 */
public class PathParser {

    private String data;
    private int length, position;
    private char command;

    public PathParser(String path) {
        this.data = path;
        this.length = path.length();
        this.position = 0;
    }

    /**
     * Parses the SVG contour path and returns the generated path.
     */
    public Path parse() {
        Path path = new Path();
        PointF current = new PointF();

        try {
            while (position < length) {
                command = nextChar();
                switch (command) {
                    case 'M':
                        readPoint(current);
                        path.moveTo(current.x, current.y);
                        break;
                    case 'L':
                        readPoint(current);
                        path.lineTo(current.x, current.y);
                        break;
                    // Closing falls through to the default's break.
                    case 'Z':
                    case 'z':
                        path.close();
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // do nothing
        }

        return path;
    }

    private void readPoint(PointF pt) {
        pt.x = readFloat();
        pt.y = readFloat();
    }

    private char nextChar() {
        skipSeparators();
        return data.charAt(position++);
    }

    private float readFloat() {
        skipSeparators();

        StringBuffer sb = new StringBuffer();
        char ch;
        // A number is a run of digits, '-' and '.', up to the end of the data. Exponents are not read.
        while (position < length && (ch = data.charAt(position)) != 0) {
            if (!Character.isDigit(ch) && ch != '-' && ch != '.') {
                break;
            }
            position++;
            sb.append(ch);
        }
        // An empty run, such as a letter where a number was expected, throws NumberFormatException
        // and ends parse.
        return Float.parseFloat(sb.toString());
    }

    private void skipSeparators() {
        char ch;
        // There is no bounds check here, so separators at the end of the data make charAt throw,
        // and parse stops through its catch.
        while ((ch = data.charAt(position)) != 0) {
            if (ch != ' ' && ch != ',')
                break;
            position++;
        }
    }

}
