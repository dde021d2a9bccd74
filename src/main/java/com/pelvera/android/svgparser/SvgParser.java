package com.pelvera.android.svgparser;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Draws an SVG document into a Picture. It knows the svg element (size and viewBox), groups,
 * path, rect, circle, ellipse, line, polyline and polygon; presentation attributes and the style
 * attribute for fill, stroke, stroke-width, opacities, fill-rule, line caps and joins; and the
 * transforms matrix, translate, scale, rotate, skewX and skewY. Other elements (text, gradients,
 * defs, use...) are skipped.
 */
class SvgParser {
    private static final int DEFAULT_SIZE = 100;

    /** Inherited drawing state of one element. */
    private static class Style {
        Integer nFill = Color.BLACK;
        Integer nStroke = null;
        float fStrokeWidth = 1f;
        float fOpacity = 1f;
        float fFillOpacity = 1f;
        float fStrokeOpacity = 1f;
        boolean bEvenOdd;
        Paint.Cap cap = Paint.Cap.BUTT;
        Paint.Join join = Paint.Join.MITER;
        boolean bVisible = true;

        Style copy() {
            final Style s = new Style();
            s.nFill = nFill;
            s.nStroke = nStroke;
            s.fStrokeWidth = fStrokeWidth;
            s.fOpacity = 1f;
            s.fFillOpacity = fFillOpacity;
            s.fStrokeOpacity = fStrokeOpacity;
            s.bEvenOdd = bEvenOdd;
            s.cap = cap;
            s.join = join;
            s.bVisible = bVisible;
            return s;
        }
    }

    Picture parse(InputStream in) throws IOException {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            return parse(parser);
        } catch (XmlPullParserException e) {
            throw new IOException("Cannot read SVG: " + e.getMessage(), e);
        }
    }

    private Picture parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        final Picture picture = new Picture();
        Canvas canvas = null;
        final Deque<Style> stkStyles = new ArrayDeque<>();
        final Deque<Integer> stkSaves = new ArrayDeque<>();
        int nSkipDepth = 0;
        int nEvent = parser.getEventType();
        while (nEvent != XmlPullParser.END_DOCUMENT) {
            if (nEvent == XmlPullParser.START_TAG) {
                final String sName = localName(parser.getName());
                if (nSkipDepth > 0) {
                    nSkipDepth++;
                } else if (canvas == null) {
                    if (!"svg".equals(sName))
                        throw new XmlPullParserException("Not an SVG document", parser, null);
                    canvas = beginSvg(parser, picture);
                    final Style style = applyStyle(parser, new Style());
                    stkStyles.push(style);
                    stkSaves.push(canvas.save());
                } else if ("defs".equals(sName) || "symbol".equals(sName) || "clipPath".equals(sName)
                        || "mask".equals(sName) || "pattern".equals(sName) || "title".equals(sName)
                        || "desc".equals(sName) || "metadata".equals(sName) || "style".equals(sName)
                        || "linearGradient".equals(sName) || "radialGradient".equals(sName) || "text".equals(sName)) {
                    nSkipDepth = 1;
                } else {
                    final Style style = applyStyle(parser, stkStyles.peek().copy());
                    stkStyles.push(style);
                    stkSaves.push(canvas.save());
                    final Matrix matrix = parseTransform(attr(parser, "transform"));
                    if (matrix != null)
                        canvas.concat(matrix);
                    final Path path = buildShape(sName, parser);
                    if (path != null && style.bVisible)
                        drawPath(canvas, path, style, stkStyles);
                }
            } else if (nEvent == XmlPullParser.END_TAG) {
                if (nSkipDepth > 0) {
                    nSkipDepth--;
                } else if (canvas != null && !stkSaves.isEmpty()) {
                    canvas.restoreToCount(stkSaves.pop());
                    stkStyles.pop();
                }
            }
            nEvent = parser.next();
        }
        if (canvas == null)
            throw new XmlPullParserException("Empty SVG document", parser, null);
        picture.endRecording();
        return picture;
    }

    private static String localName(String sName) {
        final int nColon = sName.indexOf(':');
        return nColon >= 0 ? sName.substring(nColon + 1) : sName;
    }

    private static String attr(XmlPullParser parser, String sName) {
        return parser.getAttributeValue(null, sName);
    }

    /**
     * Starts recording at the document's size, mapping its viewBox onto it.
     */
    private Canvas beginSvg(XmlPullParser parser, Picture picture) {
        float[] viewBox = null;
        final String sViewBox = attr(parser, "viewBox");
        if (sViewBox != null) {
            final float[] values = parseNumbers(sViewBox);
            if (values.length == 4 && values[2] > 0 && values[3] > 0)
                viewBox = values;
        }
        float fWidth = parseLength(attr(parser, "width"), -1);
        float fHeight = parseLength(attr(parser, "height"), -1);
        if (fWidth <= 0)
            fWidth = viewBox != null ? viewBox[2] : DEFAULT_SIZE;
        if (fHeight <= 0)
            fHeight = viewBox != null ? viewBox[3] : DEFAULT_SIZE;
        final Canvas canvas = picture.beginRecording(Math.max(1, Math.round(fWidth)), Math.max(1, Math.round(fHeight)));
        if (viewBox != null) {
            final float fScale = Math.min(fWidth / viewBox[2], fHeight / viewBox[3]);
            canvas.translate((fWidth - viewBox[2] * fScale) / 2f, (fHeight - viewBox[3] * fScale) / 2f);
            canvas.scale(fScale, fScale);
            canvas.translate(-viewBox[0], -viewBox[1]);
        }
        return canvas;
    }

    private Path buildShape(String sName, XmlPullParser parser) {
        final Path path = new Path();
        switch (sName) {
            case "path": {
                final String sData = attr(parser, "d");
                if (sData == null)
                    return null;
                new PathDataParser(sData, path).parse();
                return path;
            }
            case "rect": {
                final float fX = parseLength(attr(parser, "x"), 0);
                final float fY = parseLength(attr(parser, "y"), 0);
                final float fW = parseLength(attr(parser, "width"), 0);
                final float fH = parseLength(attr(parser, "height"), 0);
                if (fW <= 0 || fH <= 0)
                    return null;
                float fRx = parseLength(attr(parser, "rx"), -1);
                float fRy = parseLength(attr(parser, "ry"), -1);
                if (fRx < 0)
                    fRx = Math.max(fRy, 0);
                if (fRy < 0)
                    fRy = fRx;
                if (fRx > 0 || fRy > 0)
                    path.addRoundRect(new RectF(fX, fY, fX + fW, fY + fH), Math.min(fRx, fW / 2), Math.min(fRy, fH / 2), Path.Direction.CW);
                else
                    path.addRect(fX, fY, fX + fW, fY + fH, Path.Direction.CW);
                return path;
            }
            case "circle": {
                final float fR = parseLength(attr(parser, "r"), 0);
                if (fR <= 0)
                    return null;
                path.addCircle(parseLength(attr(parser, "cx"), 0), parseLength(attr(parser, "cy"), 0), fR, Path.Direction.CW);
                return path;
            }
            case "ellipse": {
                final float fCx = parseLength(attr(parser, "cx"), 0);
                final float fCy = parseLength(attr(parser, "cy"), 0);
                final float fRx = parseLength(attr(parser, "rx"), 0);
                final float fRy = parseLength(attr(parser, "ry"), 0);
                if (fRx <= 0 || fRy <= 0)
                    return null;
                path.addOval(new RectF(fCx - fRx, fCy - fRy, fCx + fRx, fCy + fRy), Path.Direction.CW);
                return path;
            }
            case "line":
                path.moveTo(parseLength(attr(parser, "x1"), 0), parseLength(attr(parser, "y1"), 0));
                path.lineTo(parseLength(attr(parser, "x2"), 0), parseLength(attr(parser, "y2"), 0));
                return path;
            case "polyline":
            case "polygon": {
                final String sPoints = attr(parser, "points");
                if (sPoints == null)
                    return null;
                final float[] points = parseNumbers(sPoints);
                if (points.length < 4)
                    return null;
                path.moveTo(points[0], points[1]);
                for (int i = 2; i + 1 < points.length; i += 2)
                    path.lineTo(points[i], points[i + 1]);
                if ("polygon".equals(sName))
                    path.close();
                return path;
            }
            default:
                return null;
        }
    }

    private static void drawPath(Canvas canvas, Path path, Style style, Deque<Style> stkStyles) {
        float fOpacity = 1f;
        for (Style s : stkStyles)
            fOpacity *= s.fOpacity;
        path.setFillType(style.bEvenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
        if (style.nFill != null) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withOpacity(style.nFill, style.fFillOpacity * fOpacity));
            canvas.drawPath(path, paint);
        }
        if (style.nStroke != null && style.fStrokeWidth > 0) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(style.fStrokeWidth);
            paint.setStrokeCap(style.cap);
            paint.setStrokeJoin(style.join);
            paint.setColor(withOpacity(style.nStroke, style.fStrokeOpacity * fOpacity));
            canvas.drawPath(path, paint);
        }
    }

    private static int withOpacity(int nColor, float fOpacity) {
        final int nAlpha = Math.round(Color.alpha(nColor) * Math.max(0f, Math.min(1f, fOpacity)));
        return (nColor & 0x00FFFFFF) | (nAlpha << 24);
    }

    /**
     * Applies the element's presentation attributes, then its style attribute, to style.
     */
    private static Style applyStyle(XmlPullParser parser, Style style) {
        final Map<String, String> properties = new HashMap<>();
        for (String sName : new String[]{"fill", "stroke", "stroke-width", "opacity", "fill-opacity",
                "stroke-opacity", "fill-rule", "stroke-linecap", "stroke-linejoin", "display", "visibility"}) {
            final String sValue = attr(parser, sName);
            if (sValue != null)
                properties.put(sName, sValue.trim());
        }
        final String sStyle = attr(parser, "style");
        if (sStyle != null) {
            for (String sDeclaration : sStyle.split(";")) {
                final int nColon = sDeclaration.indexOf(':');
                if (nColon > 0)
                    properties.put(sDeclaration.substring(0, nColon).trim(), sDeclaration.substring(nColon + 1).trim());
            }
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            final String sValue = entry.getValue();
            switch (entry.getKey()) {
                case "fill":
                    style.nFill = parsePaint(sValue, style.nFill);
                    break;
                case "stroke":
                    style.nStroke = parsePaint(sValue, style.nStroke);
                    break;
                case "stroke-width":
                    style.fStrokeWidth = parseLength(sValue, style.fStrokeWidth);
                    break;
                case "opacity":
                    style.fOpacity = parseFloat(sValue, 1f);
                    break;
                case "fill-opacity":
                    style.fFillOpacity = parseFloat(sValue, 1f);
                    break;
                case "stroke-opacity":
                    style.fStrokeOpacity = parseFloat(sValue, 1f);
                    break;
                case "fill-rule":
                    style.bEvenOdd = "evenodd".equals(sValue);
                    break;
                case "stroke-linecap":
                    style.cap = "round".equals(sValue) ? Paint.Cap.ROUND : "square".equals(sValue) ? Paint.Cap.SQUARE : Paint.Cap.BUTT;
                    break;
                case "stroke-linejoin":
                    style.join = "round".equals(sValue) ? Paint.Join.ROUND : "bevel".equals(sValue) ? Paint.Join.BEVEL : Paint.Join.MITER;
                    break;
                case "display":
                    if ("none".equals(sValue))
                        style.bVisible = false;
                    break;
                case "visibility":
                    style.bVisible = !"hidden".equals(sValue) && !"collapse".equals(sValue);
                    break;
                default:
                    break;
            }
        }
        return style;
    }

    /**
     * A fill or stroke value: null for "none", the colour for colour values; paint servers
     * (url(...)) and unknown values keep the inherited paint.
     */
    private static Integer parsePaint(String sValue, Integer nInherited) {
        if (sValue == null || sValue.length() == 0 || "inherit".equals(sValue) || sValue.startsWith("url("))
            return nInherited;
        if ("none".equals(sValue) || "transparent".equals(sValue))
            return null;
        final Integer nColor = parseColor(sValue);
        return nColor == null ? nInherited : nColor;
    }

    private static Integer parseColor(String sValue) {
        final String sColor = sValue.trim().toLowerCase(Locale.US);
        try {
            if (sColor.startsWith("#")) {
                String sHex = sColor.substring(1);
                if (sHex.length() == 3 || sHex.length() == 4) {
                    final StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < sHex.length(); i++)
                        sb.append(sHex.charAt(i)).append(sHex.charAt(i));
                    sHex = sb.toString();
                }
                if (sHex.length() == 6)
                    return (int) (0xFF000000L | Long.parseLong(sHex, 16));
                if (sHex.length() == 8) {
                    // #RRGGBBAA in CSS
                    final long lValue = Long.parseLong(sHex, 16);
                    return (int) (((lValue & 0xFF) << 24) | (lValue >>> 8));
                }
                return null;
            }
            if (sColor.startsWith("rgb")) {
                final int nOpen = sColor.indexOf('(');
                final int nClose = sColor.indexOf(')');
                if (nOpen < 0 || nClose < nOpen)
                    return null;
                final String[] parts = sColor.substring(nOpen + 1, nClose).split("[,\\s/]+");
                if (parts.length < 3)
                    return null;
                final int[] rgb = new int[3];
                for (int i = 0; i < 3; i++) {
                    final String sPart = parts[i].trim();
                    rgb[i] = sPart.endsWith("%")
                            ? Math.round(Float.parseFloat(sPart.substring(0, sPart.length() - 1)) * 2.55f)
                            : Math.round(Float.parseFloat(sPart));
                    rgb[i] = Math.max(0, Math.min(255, rgb[i]));
                }
                int nAlpha = 255;
                if (parts.length > 3)
                    nAlpha = Math.max(0, Math.min(255, Math.round(Float.parseFloat(parts[3].trim()) * 255f)));
                return Color.argb(nAlpha, rgb[0], rgb[1], rgb[2]);
            }
            return Color.parseColor(sColor);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static float parseFloat(String sValue, float fDefault) {
        if (sValue == null)
            return fDefault;
        try {
            return Float.parseFloat(sValue.trim());
        } catch (NumberFormatException e) {
            return fDefault;
        }
    }

    /**
     * A length in user units; px, pt, mm, cm and in are converted at 96 dpi, and percentages are
     * taken of DEFAULT_SIZE.
     */
    private static float parseLength(String sValue, float fDefault) {
        if (sValue == null)
            return fDefault;
        String s = sValue.trim().toLowerCase(Locale.US);
        float fFactor = 1f;
        if (s.endsWith("px")) {
            s = s.substring(0, s.length() - 2);
        } else if (s.endsWith("pt")) {
            s = s.substring(0, s.length() - 2);
            fFactor = 96f / 72f;
        } else if (s.endsWith("mm")) {
            s = s.substring(0, s.length() - 2);
            fFactor = 96f / 25.4f;
        } else if (s.endsWith("cm")) {
            s = s.substring(0, s.length() - 2);
            fFactor = 96f / 2.54f;
        } else if (s.endsWith("in")) {
            s = s.substring(0, s.length() - 2);
            fFactor = 96f;
        } else if (s.endsWith("%")) {
            s = s.substring(0, s.length() - 1);
            fFactor = DEFAULT_SIZE / 100f;
        }
        try {
            return Float.parseFloat(s.trim()) * fFactor;
        } catch (NumberFormatException e) {
            return fDefault;
        }
    }

    private static float[] parseNumbers(String sValue) {
        final PathDataParser reader = new PathDataParser(sValue, null);
        final java.util.ArrayList<Float> lstValues = new java.util.ArrayList<>();
        while (reader.hasNumber())
            lstValues.add(reader.nextNumber());
        final float[] values = new float[lstValues.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = lstValues.get(i);
        return values;
    }

    /**
     * The matrix of a transform list, or null when there is none.
     */
    private static Matrix parseTransform(String sTransform) {
        if (sTransform == null || sTransform.trim().length() == 0)
            return null;
        final Matrix result = new Matrix();
        int nPos = 0;
        while (true) {
            final int nOpen = sTransform.indexOf('(', nPos);
            if (nOpen < 0)
                break;
            final int nClose = sTransform.indexOf(')', nOpen);
            if (nClose < 0)
                break;
            final String sName = sTransform.substring(nPos, nOpen).replace(",", " ").trim();
            final float[] args = parseNumbers(sTransform.substring(nOpen + 1, nClose));
            final Matrix matrix = new Matrix();
            switch (sName) {
                case "matrix":
                    if (args.length == 6)
                        matrix.setValues(new float[]{args[0], args[2], args[4], args[1], args[3], args[5], 0, 0, 1});
                    break;
                case "translate":
                    if (args.length >= 1)
                        matrix.setTranslate(args[0], args.length > 1 ? args[1] : 0);
                    break;
                case "scale":
                    if (args.length >= 1)
                        matrix.setScale(args[0], args.length > 1 ? args[1] : args[0]);
                    break;
                case "rotate":
                    if (args.length >= 3)
                        matrix.setRotate(args[0], args[1], args[2]);
                    else if (args.length >= 1)
                        matrix.setRotate(args[0]);
                    break;
                case "skewX":
                    if (args.length >= 1)
                        matrix.setSkew((float) Math.tan(Math.toRadians(args[0])), 0);
                    break;
                case "skewY":
                    if (args.length >= 1)
                        matrix.setSkew(0, (float) Math.tan(Math.toRadians(args[0])));
                    break;
                default:
                    break;
            }
            result.preConcat(matrix);
            nPos = nClose + 1;
        }
        return result;
    }
}
