package com.pelvera.android.svgparser;

import android.graphics.Path;

/**
 * Reads SVG path data ("M10 10 L20 20 z"...) into a Path, and numbers out of attribute lists.
 * All commands are known, absolute and relative: M L H V C S Q T A Z.
 */
class PathDataParser {
    private final String sData;
    private final Path path;
    private int nPos;

    PathDataParser(String sData, Path path) {
        this.sData = sData == null ? "" : sData;
        this.path = path;
    }

    private void skipSeparators() {
        while (nPos < sData.length()) {
            final char c = sData.charAt(nPos);
            if (c == ' ' || c == ',' || c == '\t' || c == '\n' || c == '\r')
                nPos++;
            else
                break;
        }
    }

    boolean hasNumber() {
        skipSeparators();
        if (nPos >= sData.length())
            return false;
        final char c = sData.charAt(nPos);
        return (c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.';
    }

    float nextNumber() {
        skipSeparators();
        final int nStart = nPos;
        boolean bDot = false;
        boolean bExponent = false;
        if (nPos < sData.length() && (sData.charAt(nPos) == '-' || sData.charAt(nPos) == '+'))
            nPos++;
        while (nPos < sData.length()) {
            final char c = sData.charAt(nPos);
            if (c >= '0' && c <= '9') {
                nPos++;
            } else if (c == '.' && !bDot && !bExponent) {
                bDot = true;
                nPos++;
            } else if ((c == 'e' || c == 'E') && !bExponent) {
                bExponent = true;
                nPos++;
                if (nPos < sData.length() && (sData.charAt(nPos) == '-' || sData.charAt(nPos) == '+'))
                    nPos++;
            } else {
                break;
            }
        }
        if (nStart == nPos) {
            nPos++;
            return 0f;
        }
        try {
            return Float.parseFloat(sData.substring(nStart, nPos));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * An arc flag: a single 0 or 1, which may be written without a separator.
     */
    private boolean nextFlag() {
        skipSeparators();
        if (nPos < sData.length()) {
            final char c = sData.charAt(nPos);
            if (c == '0' || c == '1') {
                nPos++;
                return c == '1';
            }
        }
        return nextNumber() != 0f;
    }

    void parse() {
        float fX = 0, fY = 0;          // current point
        float fStartX = 0, fStartY = 0; // start of the subpath
        float fCtrlX = 0, fCtrlY = 0;   // last control point, for S and T
        char cCommand = 0;
        char cPrevious = 0;
        while (true) {
            skipSeparators();
            if (nPos >= sData.length())
                break;
            final char c = sData.charAt(nPos);
            if (Character.isLetter(c) && c != 'e' && c != 'E') {
                cCommand = c;
                nPos++;
            } else if (cCommand == 0) {
                break;
            } else if (cCommand == 'M') {
                cCommand = 'L';
            } else if (cCommand == 'm') {
                cCommand = 'l';
            }
            final boolean bRelative = Character.isLowerCase(cCommand);
            final float fBaseX = bRelative ? fX : 0;
            final float fBaseY = bRelative ? fY : 0;
            switch (Character.toUpperCase(cCommand)) {
                case 'M':
                    fX = fBaseX + nextNumber();
                    fY = fBaseY + nextNumber();
                    path.moveTo(fX, fY);
                    fStartX = fX;
                    fStartY = fY;
                    break;
                case 'L':
                    fX = fBaseX + nextNumber();
                    fY = fBaseY + nextNumber();
                    path.lineTo(fX, fY);
                    break;
                case 'H':
                    fX = fBaseX + nextNumber();
                    path.lineTo(fX, fY);
                    break;
                case 'V':
                    fY = fBaseY + nextNumber();
                    path.lineTo(fX, fY);
                    break;
                case 'C': {
                    final float x1 = fBaseX + nextNumber(), y1 = fBaseY + nextNumber();
                    final float x2 = fBaseX + nextNumber(), y2 = fBaseY + nextNumber();
                    fX = fBaseX + nextNumber();
                    fY = fBaseY + nextNumber();
                    path.cubicTo(x1, y1, x2, y2, fX, fY);
                    fCtrlX = x2;
                    fCtrlY = y2;
                    break;
                }
                case 'S': {
                    float x1 = fX, y1 = fY;
                    final char cPrev = Character.toUpperCase(cPrevious);
                    if (cPrev == 'C' || cPrev == 'S') {
                        x1 = 2 * fX - fCtrlX;
                        y1 = 2 * fY - fCtrlY;
                    }
                    final float x2 = fBaseX + nextNumber(), y2 = fBaseY + nextNumber();
                    fX = fBaseX + nextNumber();
                    fY = fBaseY + nextNumber();
                    path.cubicTo(x1, y1, x2, y2, fX, fY);
                    fCtrlX = x2;
                    fCtrlY = y2;
                    break;
                }
                case 'Q': {
                    final float x1 = fBaseX + nextNumber(), y1 = fBaseY + nextNumber();
                    fX = fBaseX + nextNumber();
                    fY = fBaseY + nextNumber();
                    path.quadTo(x1, y1, fX, fY);
                    fCtrlX = x1;
                    fCtrlY = y1;
                    break;
                }
                case 'T': {
                    float x1 = fX, y1 = fY;
                    final char cPrev = Character.toUpperCase(cPrevious);
                    if (cPrev == 'Q' || cPrev == 'T') {
                        x1 = 2 * fX - fCtrlX;
                        y1 = 2 * fY - fCtrlY;
                    }
                    fX = fBaseX + nextNumber();
                    fY = fBaseY + nextNumber();
                    path.quadTo(x1, y1, fX, fY);
                    fCtrlX = x1;
                    fCtrlY = y1;
                    break;
                }
                case 'A': {
                    final float fRx = nextNumber(), fRy = nextNumber(), fAngle = nextNumber();
                    final boolean bLarge = nextFlag(), bSweep = nextFlag();
                    final float fEndX = fBaseX + nextNumber(), fEndY = fBaseY + nextNumber();
                    arcTo(fX, fY, fEndX, fEndY, fRx, fRy, fAngle, bLarge, bSweep);
                    fX = fEndX;
                    fY = fEndY;
                    break;
                }
                case 'Z':
                    path.close();
                    fX = fStartX;
                    fY = fStartY;
                    break;
                default:
                    // an unknown command ends the path data, as SVG renderers do on errors
                    return;
            }
            cPrevious = cCommand;
            if (Character.toUpperCase(cCommand) == 'Z')
                cCommand = 0;
        }
    }

    /**
     * Adds an elliptical arc as cubic curves, after the SVG rules for out of range radii.
     */
    private void arcTo(float x0, float y0, float x, float y, float rx, float ry, float fAngle, boolean bLarge, boolean bSweep) {
        if (x0 == x && y0 == y)
            return;
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        if (rx == 0 || ry == 0) {
            path.lineTo(x, y);
            return;
        }
        final double phi = Math.toRadians(fAngle % 360);
        final double cos = Math.cos(phi), sin = Math.sin(phi);
        final double dx = (x0 - x) / 2.0, dy = (y0 - y) / 2.0;
        final double x1p = cos * dx + sin * dy;
        final double y1p = -sin * dx + cos * dy;
        double rxs = rx * rx, rys = ry * ry;
        final double lambda = (x1p * x1p) / rxs + (y1p * y1p) / rys;
        if (lambda > 1) {
            final double scale = Math.sqrt(lambda);
            rx *= scale;
            ry *= scale;
            rxs = rx * rx;
            rys = ry * ry;
        }
        double num = rxs * rys - rxs * y1p * y1p - rys * x1p * x1p;
        if (num < 0)
            num = 0;
        double coef = Math.sqrt(num / (rxs * y1p * y1p + rys * x1p * x1p));
        if (bLarge == bSweep)
            coef = -coef;
        final double cxp = coef * rx * y1p / ry;
        final double cyp = -coef * ry * x1p / rx;
        final double cx = cos * cxp - sin * cyp + (x0 + x) / 2.0;
        final double cy = sin * cxp + cos * cyp + (y0 + y) / 2.0;
        final double theta1 = angle(1, 0, (x1p - cxp) / rx, (y1p - cyp) / ry);
        double dTheta = angle((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry);
        if (!bSweep && dTheta > 0)
            dTheta -= 2 * Math.PI;
        else if (bSweep && dTheta < 0)
            dTheta += 2 * Math.PI;

        final int nSegments = (int) Math.ceil(Math.abs(dTheta) / (Math.PI / 2));
        final double delta = dTheta / nSegments;
        final double t = 4.0 / 3.0 * Math.tan(delta / 4);
        double theta = theta1;
        double startX = x0, startY = y0;
        for (int i = 0; i < nSegments; i++) {
            final double cosT1 = Math.cos(theta), sinT1 = Math.sin(theta);
            final double theta2 = theta + delta;
            final double cosT2 = Math.cos(theta2), sinT2 = Math.sin(theta2);
            final double ex = cx + rx * cos * cosT2 - ry * sin * sinT2;
            final double ey = cy + rx * sin * cosT2 + ry * cos * sinT2;
            final double d1x = -rx * cos * sinT1 - ry * sin * cosT1;
            final double d1y = -rx * sin * sinT1 + ry * cos * cosT1;
            final double d2x = -rx * cos * sinT2 - ry * sin * cosT2;
            final double d2y = -rx * sin * sinT2 + ry * cos * cosT2;
            path.cubicTo((float) (startX + t * d1x), (float) (startY + t * d1y),
                    (float) (ex - t * d2x), (float) (ey - t * d2y), (float) ex, (float) ey);
            startX = ex;
            startY = ey;
            theta = theta2;
        }
    }

    private static double angle(double ux, double uy, double vx, double vy) {
        final double dot = ux * vx + uy * vy;
        final double len = Math.sqrt(ux * ux + uy * uy) * Math.sqrt(vx * vx + vy * vy);
        double a = Math.acos(Math.max(-1, Math.min(1, dot / len)));
        if (ux * vy - uy * vx < 0)
            a = -a;
        return a;
    }
}
