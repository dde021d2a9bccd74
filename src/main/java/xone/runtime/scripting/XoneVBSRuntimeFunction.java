/*
 * Evaluates the built-in operators and functions of a VBScript-style script runtime. Invoke
 * lowercases the requested name and a switch sends the argument array to a private helper. The
 * eight date-part names only record which part was asked for and fall through to InternalDatePart.
 * Most helpers first check the array with CheckNullParameters and CheckIncorrectParamCount, then
 * convert operands through NumberUtils, StringUtils and ObjUtils. Errors are raised as
 * XoneScriptException, with text looked up through m_runtime.GetMessage (with an inline fallback)
 * and the runtime's current code line. Some helpers, such as CoerceValues, rewrite the caller's
 * array in place.
 */
package xone.runtime.scripting;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;
import com.pelvera.interfaces.IXoneObjectFactory;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneEncodingUtils;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Apart from the shared name list, its only state is the runtime reference given to the
 * constructor, so one instance serves every call made through that runtime.
 */
public class XoneVBSRuntimeFunction implements IRuntimeObject {

    /**
     * Lowercase names that isRuntimeFunction accepts. Invoke never reads this list and has its own
     * switch, so adding or removing a function means changing both places.
     */
    private static final List<String> RUNTIME_FUNCTION_NAMES = Arrays.asList(
            "+",
            "*",
            "-",
            "/",
            "=",
            "<",
            ">",
            "<>",
            "and",
            "or",
            "is",
            "not",
            "^",
            "-+",
            ">=",
            "<=",
            "\\",
            "&",
            "mod",
            "acos",
            "atn",
            "cos",
            "sin",
            "sqr",
            "clng",
            "cint",
            "csng",
            "cstr",
            "cdbl",
            "cdate",
            "instr",
            "mid",
            "len",
            "lenb",
            "right",
            "left",
            "replace",
            "array",
            "isempty",
            "isnull",
            "isdate",
            "month",
            "monthname",
            "day",
            "year",
            "chr",
            "int",
            "formatnumber",
            "trim",
            "hour",
            "minute",
            "second",
            "isnumeric",
            "string",
            "week",
            "dateadd",
            "datediff",
            "lcase",
            "ucase",
            "abs",
            "split",
            "ubound",
            "round",
            "weekday",
            "formatdatetime",
            "createobject",
            "createobjectex",
            "strcomp",
            "fix",
            "delay",
            "asc",
            "log",
            "exp",
            "rnd",
            "startwith",
            "endwith",
            "tan"
    );

    /**
     * Supplies the current scope, localized messages, the locale context for date parsing and
     * formatting, the object factory, and the code line reported in every error.
     */
    protected IScriptRuntime m_runtime ;
    public XoneVBSRuntimeFunction(IScriptRuntime runtime){
        m_runtime = runtime ;
    }

    /**
     * No scope of its own is kept; each call asks the runtime, so the answer follows whatever
     * scope is active at that moment.
     */
    @Override
    public IRuntimeScope getScope() { return m_runtime.getCurrentScope() ; }

    /**
     * Resolves a function or operator name case-insensitively and returns its result. The values
     * array is passed on as it is, and some helpers replace elements inside it.
     */
    @Override
    public Object Invoke(String szFuncName, int iEvalMember, Object[] values) throws XoneScriptException {
        // A null name is rejected before the lowercase conversion, which would otherwise fail on
        // it.
        if (szFuncName == null) throw new XoneScriptException(
                m_runtime.GetMessage("SYS_MSG_VBS_NORUNTIMEFUNCNAME","VBS Runtime Error. Invalid call to XoneVbsRuntimeFunction::Invoke with no function name."),
                -1, m_runtime.getCurrentCodeLine() );
        // Locale.US keeps the lowercase form fixed under any device locale, so a name such as
        // "ISDATE" still matches its case label when the user's locale has special casing rules
        // for I.
        szFuncName = szFuncName.toLowerCase(Locale.US) ;
        // Only the date-part cases assign this variable and then break; every other case returns
        // or throws, so it is always set when control reaches the InternalDatePart call.
        String method;
        switch (szFuncName) {
            case "+":
                return AddItems(values);
            case "&":
                // Concatenation always joins the operands as text, Null counting as "".
                CheckNullParameters("operator &", values);
                CheckIncorrectParamCount("operator &", values, 2);
                return StringUtils.SafeToString(values[0]) + StringUtils.SafeToString(values[1]);
            case "*":
                return MultiplyItems(values);
            case "-":
                return SubtractItems(values);
            case "/":
                return DivideItems(values, false);
            case "=":
                CheckNullParameters("operator =", values);
                CheckIncorrectParamCount("operator =", values, 2);
                // CoerceValues rewrites the array so that both operands share one type, and a Null
                // beside a value becomes that type's default, before EqualObj compares them.
                CoerceValues(values);
                return ObjUtils.EqualObj(values[0], values[1]);
            case "\\":
                return DivideItems(values, true);
            case "^":
                return Power(values);
            case "-+":
                return UnaryMinus(values);
            case "<>":
                // The count check for this operator happens inside CoerceValues, which requires
                // exactly two operands.
                CoerceValues(values);
                return !ObjUtils.EqualObj(values[0], values[1]);
            case "and":
                return LogicAnd(values);
            case "or":
                return LogicOr(values);
            case "is":
                return ExecuteIsOperator(values);
            case "not":
                return ExecuteNotOperator(values);
            case "sqr":
                return InternalSqrt(values);
            // All eight conversions share InternalConvert, which chooses the target type from the
            // already-lowercased name.
            case "clng":
            case "int":
            case "cint":
            case "cdate":
            case "csng":
            case "cstr":
            case "cdbl":
            case "fix":
                return InternalConvert(szFuncName, values);
            case "cos":
                return InternalCos(values);
            case "sin":
                return InternalSin(values);
            case "round":
                return InternalRound(values);
            case "strcomp":
                return InternalstrComp(values);
            case "isempty":
            // IsNull and IsEmpty are the same test here: both report whether the argument is a
            // Java null.
            case "isnull":
                return InternalIsEmpty(values);
            case "chr":
                return InternalChr(values);
            case "array":
                // The argument array itself becomes the script array, with no copy made.
                return values;
            case "abs":
                return InternalAbs(values);
            case "replace":
                return InternalReplace(values);
            case "instr":
                return InternalInStr(values);
            case "isnumeric":
                return InternalIsNumeric(values);
            case "mid":
                return InternalSubString(values);
            case "isdate":
                return InternalIsDate(values);
            case "dateadd":
                return InternalDateAdd(values);
            case "datediff":
                return InternalDateDiff(values);
            case "lcase":
                return InternalLCase(values);
            case "ucase":
                return InternalUCase(values);
            case "left":
                return InternalLeft(values);
            case "right":
                return InternalRight(values);
            case "trim":
                return InternalTrim(values);
            case "len":
            // LenB counts characters exactly as Len does.
            case "lenb":
                return InternalLen(values);
            case "formatnumber":
                return InternalFormatNumber(values);
            // Each date-part name is stored and the switch is left with break, so all of them
            // share the single call after the switch.
            case "month":
                method = "month";
                break;
            case "week":
                method = "week";
                break;
            case "day":
                method = "day";
                break;
            case "year":
                method = "year";
                break;
            case "hour":
                method = "hour";
                break;
            case "minute":
                method = "minute";
                break;
            case "second":
                method = "second";
                break;
            case "monthname":
                method = "monthname";
                break;
            case "formatdatetime":
                return InternalFormatDateTime(values);
            case "split":
                return InternalSplit(values);
            case "ubound":
                return InternalUBound(values);
            case "weekday":
                return InternalWeekDay(values);
            case "createobject":
                return InternalCreateObject(values);
            case "createobjectex":
                // The whole argument array goes to the factory, which reads it by its own rules;
                // no count check is made here.
                return m_runtime.getObjectFactory().CreateObjectEx(values);
            case ">=":
            case ">":
            case "<=":
            case "<":
                // All four ordered comparisons share CompareItems, which uses the operator text to
                // choose the test.
                return CompareItems(szFuncName, values);
            case "startwith":
                return InternalStartWith(values);
            case "endwith":
                return InternalEndWith(values);
            case "string":
                return InternalString(values);
            case "mod":
                return Reminder(values);
            case "delay":
                return InternalDelay(values);
            case "asc":
                return InternalAsc(values);
            case "log":
                return InternalLog(values);
            case "exp":
                return InternalExp(values);
            case "rnd":
                return Rnd(values);
            case "atn":
                return InternalAtn(values);
            case "acos":
                return InternalAcos(values);
            case "tan":
                return InternalTan(values);
            default:
                throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD",
                        "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}",
                        szFuncName), -1, m_runtime.getCurrentCodeLine());
        }
        // Reached only from the eight date-part cases above.
        return InternalDatePart(method, values);
    }

    private Object InternalExp(Object[] values) throws XoneScriptException {
        CheckNullParameters("Exp", values);
        CheckIncorrectParamCount("Exp", values, 1);
        // Returns a Double; the argument is converted with SafeToDouble first.
        return Math.exp(NumberUtils.SafeToDouble(values[0]));
    }

    private Object InternalLog(Object[] values) throws XoneScriptException {
        CheckNullParameters("Log", values);
        CheckIncorrectParamCount("Log", values, 1);
        // Natural logarithm: an argument of 0 gives negative infinity and a negative argument
        // gives NaN, as Math.log defines.
        return Math.log(NumberUtils.SafeToDouble(values[0]));
    }

    private Object InternalTan(Object[] values) throws XoneScriptException {
        CheckNullParameters("Tan", values);
        CheckIncorrectParamCount("Tan", values, 1);
        // The angle is taken in radians.
        return Math.tan(NumberUtils.SafeToDouble(values[0]));
    }

    private Object InternalAsc(Object[] values) throws XoneScriptException {
        CheckNullParameters("Asc", values);
        CheckIncorrectParamCount("Asc", values, 1);
        String szvalue = StringUtils.SafeToString(values[0]);
        // Returns the UTF-16 code of the first character only. An empty string makes charAt throw
        // StringIndexOutOfBoundsException, which is not turned into a script error.
        return (int)szvalue.charAt(0);
    }

    /**
     * Blocks the calling thread for the given number of milliseconds and returns null.
     */
    Object InternalDelay(Object[] values) throws XoneScriptException {
        CheckNullParameters("Delay", values);
        CheckIncorrectParamCount("Delay", values, 1);
        long szvalue = NumberUtils.SafeToInt(values[0]);
        try {
            // A negative duration makes Thread.sleep throw IllegalArgumentException. An interrupt
            // ends the wait early; the catch below swallows it, and Thread.sleep has already
            // cleared the thread's interrupt flag.
            Thread.sleep(szvalue);
        } catch (InterruptedException e) {
            /* nop */
        }
        return null;
    }

    private Object InternalFix(Object[] values) throws XoneScriptException {
        CheckNullParameters("Fix", values);
        CheckIncorrectParamCount("Fix", values, 1);
        double value = NumberUtils.SafeToDouble(values[0]);
        double signum = Math.signum(value);
        // Truncates toward zero: -3.7 gives signum -1 times floor(3.7) = 3, so -3.0; 3.7 gives
        // 3.0. The result is a Double.
        return signum * Math.floor(Math.abs(value));
    }

    private Object InternalCreateObject(Object[] values) throws XoneScriptException {
        CheckNullParameters("CreateObject", values);
        CheckIncorrectParamCount("CreateObject", values, 1);
        String szClassName = StringUtils.SafeToString(values[0]);
        // This one class name is matched case-insensitively and built here, bypassing the factory.
        // The cast needs the runtime to be an XoneApplication and throws ClassCastException
        // otherwise.
        if ( szClassName.equalsIgnoreCase("xone.encodingutils") )
            return new XoneEncodingUtils( (XoneApplication) m_runtime ) ;
        // Any other name goes to the runtime's factory. Without a factory the result is null
        // rather than an error.
        IXoneObjectFactory objFactory = m_runtime.getObjectFactory();
        if(objFactory != null){
            return objFactory.CreateObject(szClassName);
        }
        return null;
    }

    private Object Reminder(Object[] values) throws XoneScriptException {
        CheckNullParameters("operator mod", values);
        CheckIncorrectParamCount("operator mod", values, 2);
        // Both operands are converted to long first. Java's remainder takes the sign of the
        // dividend, so -7 mod 3 gives -1 and 7 mod -3 gives 1. A zero divisor throws
        // ArithmeticException.
        return NumberUtils.SafeToLong(values[0]) % NumberUtils.SafeToLong(values[1]);
    }

    private Object InternalSplit(Object[] values) throws XoneScriptException {
        CheckNullParameters("Split", values);
        CheckIncorrectParamCount("Split", values, 2);
        // Only the first character of the delimiter argument is used, so "ab" splits on 'a'. An
        // empty delimiter makes charAt throw StringIndexOutOfBoundsException.
        String[] resultArray = StringUtils.Split(StringUtils.SafeToString(values[0]), StringUtils.SafeToString(values[1]).charAt(0));
        // the same array holds the dimensions and, later, the index being assigned
        int[] ai = {resultArray.length};
        // Creates a one-dimensional script variable sized to the number of pieces; splitting
        // "a,b,c" on "," gives size 3.
        XoneVBSVariable XVariable = new XoneVBSVariable("split.result", ai, m_runtime);
        for (int i = 0; i < resultArray.length; i++) {
            try{
                // The index is written into ai before each evaluator lookup, so element i receives
                // piece i.
                ai[0] = i ;
                // A failed assignment is swallowed and the loop continues, leaving that element
                // unassigned rather than aborting the split.
                XVariable.GetEvaluator(ai).AssignValue(resultArray[i]);
            }catch (Exception ex){ }
        }
        return XVariable;
    }

    /**
     * Returns the highest index of an array variable, which is its size minus 1. An optional
     * second argument picks a dimension, counted from 1.
     */
    private Object InternalUBound(Object[] values) throws XoneScriptException {
        CheckNullParameters("UBound", values);
        // Anything that is not a script variable, including a plain Java array, is a type
        // mismatch.
        if (!(values[0] instanceof IVariable))
            throw new XoneScriptException("Type mismatch", -1,
                    m_runtime.getCurrentCodeLine());
        IVariable variable = (IVariable) values[0];
        try {
            if (variable.GetDimensions() == null || variable.GetDimensions().length == 0)
                throw new XoneScriptException("Type mismatch", -1,
                        m_runtime.getCurrentCodeLine());
            if (values.length == 1) {
                // With one argument the first dimension is used: a variable sized {5, 3} gives 4.
                return Integer.valueOf(variable.GetDimensions()[0] - 1);
            } else {
                if (values.length == 2) {
                    int dimensions = NumberUtils.SafeToInt(values[1]);
                    // For {5, 3} and dimension 2, the size 3 gives 2. A dimension of 0 or below
                    // passes this check and fails at the array index, and that exception is
                    // rewrapped by the catch below.
                    if (variable.GetDimensions().length >= dimensions)
                        return Integer.valueOf(variable.GetDimensions()[dimensions - 1] - 1);
                    else
                        throw new XoneScriptException("Type mismatch. Wrong Dimension", -1,
                                m_runtime.getCurrentCodeLine());
                }
            }
        } catch (Exception exception) {
            // Exceptions from the dimension lookups are wrapped again, keeping the cause and its
            // message.
            throw new XoneScriptException(exception, exception.getMessage(),
                    -1, m_runtime.getCurrentCodeLine());
        }
        // Reached when there are more than two arguments.
        throw new XoneScriptException("Type mismatch.", -1,
                m_runtime.getCurrentCodeLine());
    }

    private Object InternalstrComp(Object[] values) throws XoneScriptException {
        CheckNullParameters("strComp", values);
        // Two or three arguments are accepted. A third is not read, so the comparison is always
        // case-sensitive.
        CheckIncorrectParamCount("strComp", values, 2, 3);
        try {
            // The raw String.compareTo difference is returned without being reduced to -1, 0 or 1:
            // "a" against "c" gives -2, and "abc" against "a" gives 2 (the difference in lengths).
            return StringUtils.SafeToString(values[0]).compareTo(StringUtils.SafeToString(values[1]));
        } catch (Exception exception) {
            throw new XoneScriptException(exception, exception.getMessage(),
                    -1, m_runtime.getCurrentCodeLine());
        }
    }

    private Object InternalRound(Object[] values) throws XoneScriptException {
        // No count check is made. Any length other than 2 rounds to 0 decimals, and extra
        // arguments are ignored.
        CheckNullParameters("Round", values);
        int roundParam = 0;
        if (values.length == 2)
            roundParam = NumberUtils.SafeToInt(values[1]);
        return NumberUtils.uround(NumberUtils.SafeToDouble(values[0]), roundParam);
    }

    private Object InternalSin(Object[] values) throws XoneScriptException {
        CheckNullParameters("Sin", values);
        CheckIncorrectParamCount("Sin", values, 1);
        // The angle is taken in radians.
        return Math.sin(NumberUtils.SafeToDouble(values[0]));
    }

    private Object InternalCos(Object[] values) throws XoneScriptException {
        CheckNullParameters("Cos", values);
        CheckIncorrectParamCount("Cos", values, (int) '\001');
        // The angle is taken in radians.
        return Math.cos(NumberUtils.SafeToDouble(values[0]));
    }

    private Object InternalAtn(Object[] values) throws XoneScriptException {
        CheckNullParameters("Atn", values);
        CheckIncorrectParamCount("Atn", values, (int) '\001');
        // Returns the arctangent in radians, between -pi/2 and pi/2.
        return Math.atan(NumberUtils.SafeToDouble(values[0]));
    }

    private Object InternalAcos(Object[] values) throws XoneScriptException {
        CheckNullParameters("Acos", values);
        CheckIncorrectParamCount("Acos", values, (int) '\001');
        // Returns radians between 0 and pi. Arguments outside -1 to 1 give NaN.
        return Math.acos(NumberUtils.SafeToDouble(values[0]));
    }

    /**
     * Returns Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday. Strings and other types
     * are not parsed and give 0, as null does.
     */
    private Object InternalWeekDay(Object[] values) throws XoneScriptException {
        CheckNullParameters("WeekDay", values);
        CheckIncorrectParamCount("WeekDay", values, 1);
        Object value = values[0];
        Object result = 0;
        if (value == null)
            return result;
        if (value instanceof Date) {
            // A Date is placed in a Calendar using the default time zone and locale, so the
            // weekday follows the device's zone.
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) value);
            return cal.get(Calendar.DAY_OF_WEEK);
        } else {
            if (value instanceof Calendar) {
                return ((Calendar) value).get(Calendar.DAY_OF_WEEK);
            }
            return result;
        }
    }

    /**
     * Builds a string of a repeated character: String(3, "xy") gives "xxx" and String(2, 65) gives
     * "AA".
     */
    private Object InternalString(Object[] values) throws XoneScriptException {
        CheckNullParameters("String", values);
        CheckIncorrectParamCount("String", values, 2);
        if (values[0] == null)
            return null;
        if (values[1] == null)
            return null;
        // A negative count makes the array allocation throw NegativeArraySizeException.
        int nChars = NumberUtils.SafeToInt(values[0]);
        char With;
        if (values[1] instanceof String) {
            // Only the first character of a string argument is used. An empty string throws
            // StringIndexOutOfBoundsException.
            With = ((String) values[1]).charAt(0);
        } else {
            int ascii = NumberUtils.SafeToInt(values[1]);
            // Codes from 0 to 254 keep their value through the remainder. Larger codes are cast
            // directly, so they can name any UTF-16 character.
            With = (ascii < 255) ? (char) (ascii % 256) : (char) ascii;
        }
        char[] characters = new char[nChars];
        for (int i = 0; i < nChars; i++)
            characters[i] = With;
        return new String(characters);
    }

    private Object InternalChr(Object[] values) throws XoneScriptException {
        CheckNullParameters("Chr", values);
        CheckIncorrectParamCount("Chr", values, 1);
        // The narrowing cast keeps the low 16 bits, so 65 gives "A" and 65601 (65536 + 65) also
        // gives "A".
        return "" + (char) NumberUtils.SafeToInt(values[0]);
    }

    private Object InternalIsNumeric(Object[] values) throws XoneScriptException {
        CheckNullParameters("IsNumeric", values);
        CheckIncorrectParamCount("IsNumeric", values, (int) '\001');
        // Type tags 1, 2, 4 and 5 count as numeric right away. Among the rest, only tag 100 goes
        // on to the character scan; every other tag gives false.
        int tag = ObjUtils.GetTypeTag(values[0]);
        if (tag == 1 || tag == 2 || tag == 4 || tag == 5)
            return true;
        if (tag != 100)
            return false;
        String szValue = values[0].toString();
        // An empty string starts out false and skips the loop. Otherwise the loop replaces the
        // result for each character and stops at the first one IsDigit rejects, so a single
        // non-digit makes the whole value false.
        boolean result = !StringUtils.IsEmptyString(szValue);
        for (int i = 0; i < szValue.length(); i++) {
            result = StringUtils.IsDigit(szValue.charAt(i));
            if (!result)
                break;
        }
        return result;
    }

    private Object InternalTrim(Object[] values) throws XoneScriptException {
        CheckNullParameters("Trim", values);
        CheckIncorrectParamCount("Trim", values, (int) '\001');
        // Removes leading and trailing characters at or below space, as String.trim does. A null
        // argument reaches toString and throws NullPointerException.
        return values[0].toString().trim();
    }

    private Object InternalFormatNumber(Object[] values) throws XoneScriptException {
        CheckNullParameters("FormatNumber", values);
        // One argument formats with 0 decimals. Two to four arguments use only the digit count.
        // Five arguments also pass the last three, but FormatNumber only reads the grouping flag
        // of those.
        switch (values.length) {
            case 1:
                return FormatNumber(
                        NumberUtils.SafeToDouble(values[0]),
                        0,
                        0,
                        0,
                        0);
            case 2:
            case 3:
            case 4:
                return FormatNumber(
                        NumberUtils.SafeToDouble(values[0]),
                        NumberUtils.SafeToInt(values[1]),
                        0,
                        0,
                        0);
            case 5:
                return FormatNumber(
                        NumberUtils.SafeToDouble(values[0]),
                        NumberUtils.SafeToInt(values[1]),
                        NumberUtils.SafeToInt(values[2]),
                        NumberUtils.SafeToInt(values[3]),
                        NumberUtils.SafeToInt(values[4]));
            default:
                throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}",
                        "FormatNumber"), -1, m_runtime.getCurrentCodeLine());
        }
    }

    private Object InternalFormatDateTime(Object[] values) throws XoneScriptException {
        // The context is needed both to parse text dates and to format with DateUtils below.
        Context activity = m_runtime.getLocale().currentContext() ;

        CheckNullParameters("FormatDateTime", values);
        Object value = null;
        int param = 0;
        // One argument uses format 0. With two, value is left null as a marker so that the block
        // below reads the format code from the second argument, falling back to -1 when it is not
        // a number.
        switch (values.length) {
            case 1:
                value = values[0];
                param = 0;
                break;
            case 2:
                value = null;
                param = -1;
                break;
            default:
                throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}",
                        "FormatDateTime"), -1, m_runtime.getCurrentCodeLine());
        }
        if (value == null) {
            param = NumberUtils.SafeToInt(values[1], param);
            value = values[0];
        }
        // Values IsDate rejects, including text that does not parse, return null instead of
        // raising an error.
        boolean isDate = (Boolean) InternalIsDate(new Object[]{value});
        if (isDate) {
            // Anything that is not a Calendar, a Date included, is parsed again from its
            // String.valueOf text.
            if (!(value instanceof Calendar)) {
                try {
                    value = StringUtils.ParseDateString(activity, String.valueOf(value));
                } catch (Exception e) {
                    throw new XoneScriptException(e, e.getMessage(),
                            -1, m_runtime.getCurrentCodeLine());
                }
            }
            String result;
            // Format 1 shows the weekday, date and time; 2 gives a numeric date with the year; 3
            // gives the medium time style of the default Java locale; 4 gives the time only, in
            // 24-hour form; any other code gives date and time in 24-hour form.
            switch (param) {
                case 1:
                    result = DateUtils.formatDateTime(activity, ((Calendar) value).getTimeInMillis(), DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
                    break;
                case 2:
                    result = DateUtils.formatDateTime(activity, ((Calendar) value).getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                    break;
                case 3:
                    // DateFormat.format accepts a Number and reads it as epoch milliseconds, so
                    // the long value works here without a Date.
                    result = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(((Calendar) value).getTimeInMillis());
                    break;
                case 4:
                    result = DateUtils.formatDateTime(activity, ((Calendar) value).getTimeInMillis(), DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME);
                    break;
                default:
                    result = DateUtils.formatDateTime(activity, ((Calendar) value).getTimeInMillis(), DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                    break;
            }
            return result;
        }
        return null;
    }

    /**
     * With zero fraction digits the number is rounded half-even to a whole long, without
     * grouping: 3.7 gives "4" and -3.7 gives "-4". Otherwise DecimalFormat in the default locale
     * pads or rounds (half-even) to exactly numDigAfter digits.
     */
    private String FormatNumber(double number, int numDigAfter, int includeLeading, int useParensForNegatives, int groupDigits) {
        if (numDigAfter == 0)
            return Long.toString((long) Math.rint(number));
        else {
            DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance();
            formatter.setMinimumFractionDigits(numDigAfter);
            formatter.setMaximumFractionDigits(numDigAfter);
            // Only -1 turns grouping on. -2, 0 and every other value leave it off, so 1234.5 with
            // 2 digits prints "1234.50" unless the flag is -1, which gives "1,234.50" in an
            // English locale.
            switch (groupDigits) {
                case -2:
                    formatter.setGroupingUsed(false);
                    break;
                case -1:
                    formatter.setGroupingUsed(true);
                    break;
                default:
                    formatter.setGroupingUsed(false);
                    break;
            }
            return formatter.format(number);
        }
    }

   /**
    * Extracts one date component, after turning the argument into a Calendar in one of three ways:
    * it is used directly, parsed from text, or converted with SafeToDate.
    */
   private Object InternalDatePart(String method, Object[] values) throws XoneScriptException {
       CheckNullParameters(method, values);
       CheckIncorrectParamCount(method, values, (int) '\001');
       Context activity =  m_runtime.getLocale().currentContext() ;
       Calendar calendar;
       if (values[0] == null)
           throw new XoneScriptException(method + "(): Empty date argument", -1,
                 m_runtime.getCurrentCodeLine());
       if (values[0] instanceof Calendar) {
           // The caller's Calendar is used directly; only get calls are made on it.
           calendar = (Calendar) values[0];
       } else
            if (values[0] instanceof CharSequence) {
               try {
                   // Text is parsed with the app's locale context, and a parse failure becomes a
                   // type mismatch.
                   calendar = StringUtils.ParseDateString(activity, values[0].toString());
               } catch (Exception e) {
                   throw new XoneScriptException(e, m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH",
                           "VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
               }
           } else if (!ObjUtils.IsDate(values[0])) {
               try {
                   // Objects that are neither text nor dates are parsed from their toString form,
                   // with the same type-mismatch error on failure.
                   calendar = StringUtils.ParseDateString(activity, values[0].toString());
               } catch (Exception e) {
                   throw new XoneScriptException(e, m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH",
                           "VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
               }
           } else
                calendar = ObjUtils.SafeToDate(values[0]);
       // Error text names the argument's runtime class to show which type could not be converted.
       if (calendar == null)
           throw new XoneScriptException(method + "(): Cannot convert argument of type " + values[0].getClass().getSimpleName()
                 + " to a calendar object", -1, m_runtime.getCurrentCodeLine());
       // Calendar.MONTH counts from 0, hence the +1: March gives 3. MonthName passes the
       // zero-based value, which is the form DateUtils.getMonthString takes.
       if (method.compareToIgnoreCase("month") == 0)
           return calendar.get(Calendar.MONTH) + 1;
       else if (method.compareToIgnoreCase("monthname") == 0)
           return DateUtils.getMonthString(calendar.get(Calendar.MONTH), DateUtils.LENGTH_LONG);
       else if (method.compareToIgnoreCase("day") == 0)
           return calendar.get(Calendar.DAY_OF_MONTH);
       else if (method.compareToIgnoreCase("year") == 0)
           return calendar.get(Calendar.YEAR);
       else if (method.compareToIgnoreCase("hour") == 0)
           return calendar.get(Calendar.HOUR_OF_DAY);
       else if (method.compareToIgnoreCase("minute") == 0)
           return calendar.get(Calendar.MINUTE);
       else if (method.compareToIgnoreCase("second") == 0)
           return calendar.get(Calendar.SECOND);
       else if (method.compareToIgnoreCase("week") == 0)
           return (calendar.get(Calendar.DAY_OF_YEAR) + 6) / 7;
       else
           throw new XoneScriptException(
                   m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD",
                           "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}",method),
                   -1, m_runtime.getCurrentCodeLine());
   }

    private Object InternalIsEmpty(Object[] values) throws XoneScriptException {
        CheckNullParameters("IsEmpty", values);
        CheckIncorrectParamCount("IsEmpty", values, (int) '\001');
        // Only a Java null counts as empty; "" and 0 give false.
        return values[0] == null;
    }

    private Object InternalLeft(Object[] values) throws XoneScriptException {
        CheckNullParameters("Left", values);
        CheckIncorrectParamCount("Left", values, 0x2);
        // Null, and whatever IsEmptyString accepts as empty, is returned as it is before the
        // length is read.
        String stringload = values[0] != null ? StringUtils.SafeToString(values[0]) : null;
        if (StringUtils.IsEmptyString(stringload))
            return stringload;
        int wordsize = NumberUtils.SafeToInt(values[1]);
        if (wordsize <= 0)
            return "";
        // Left("abcdef", 3) gives "abc". A count of 10 returns the whole string, and 0 or less
        // gives "".
        return (wordsize > stringload.length()) ? stringload : stringload.substring(0, wordsize);
    }

    private Object InternalRight(Object[] values) throws XoneScriptException {
        CheckNullParameters("Right", values);
        CheckIncorrectParamCount("Right", values, 0x2);
        String stringload = values[0] != null ? StringUtils.SafeToString(values[0]) : null;
        if (StringUtils.IsEmptyString(stringload))
            return "";
        int wordsize = NumberUtils.SafeToInt(values[1]);
        if (wordsize <= 0)
            return "";
        else {
            if (wordsize > stringload.length())
                return stringload;
            // Right("abcdef", 2) gives substring(4, 6), which is "ef". A count longer than the
            // string returns it whole.
            return stringload.substring(stringload.length() - wordsize, stringload.length());
        }
    }

    private Object InternalLen(Object[] values) throws XoneScriptException {
        CheckNullParameters("Len", values);
        CheckIncorrectParamCount("Len", values, (int) '\001');
        // Otherwise the length of the string form is returned, in UTF-16 characters.
        if (values[0] == null)
            return 0;
        else
            return StringUtils.SafeToString(values[0]).length();
    }

    private Object InternalReplace(Object[] values) throws XoneScriptException {
        CheckNullParameters("Replace", values);
        if (values.length < 3) {
            StringBuilder section = new StringBuilder(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
                    "VBS Runtime Error. Incorrect number of parameters for ")).append("Replace");
            throw new XoneScriptException(section.toString(), -1, m_runtime.getCurrentCodeLine());
        }
        if (values[0] == null)
            return null;
        String result = "";
        String value = "";
        // Strings are used as they are; other types go through SafeToString with "" as the
        // fallback.
        if (values[0] instanceof String)
            value =((String) values[0]);
        else
            value = StringUtils.SafeToString(values[0], "");
        // Three arguments replace every literal match. Four drop the first N characters from the
        // result, using argument 4 as a zero-based cut, then replace every regular-expression
        // match. Five or six also cut, then replace only the first K matches; a sixth argument is
        // ignored.
        switch (values.length) {
            case 6:
            case 5:
                String pattern = values[1].toString();
                String replacement = values[2].toString();
                // Replace("aXbXcX", "X", "-", 0, 2) keeps the whole string, and two replaceFirst
                // calls give "a-bXcX" and then "a-b-cX". Text that is not an integer makes
                // Integer.valueOf throw NumberFormatException.
                result = value.substring(Integer.valueOf(values[3].toString()));
                int instances = Integer.valueOf(values[4].toString());
                for (int i = 0 ; i < instances ; i ++ )
                    result = result.replaceFirst(pattern, replacement);
                return result;

            case 4:
                // Replace("abcabc", "b", "B", 3) cuts to "abc" and returns "aBc". Because
                // replaceAll is used, the search text is read as a regular expression.
                value = value.substring(Integer.valueOf(values[3].toString()));
                return value.replaceAll(values[1].toString(), values[2].toString());
            case 3:
                // String.replace works on literal text, so characters such as "." have no special
                // meaning in this form.
                return value.replace(values[1].toString(), values[2].toString());
        }
        StringBuilder section = new StringBuilder(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
                "VBS Runtime Error. Incorrect number of parameters for ")).append("Replace");
        throw new XoneScriptException(section.toString(), -1, m_runtime.getCurrentCodeLine());
    }

    private Object InternalSubString(Object[] values) throws XoneScriptException {
        CheckNullParameters("Mid", values);
        switch (values.length) {
            // Mid(s, start) returns everything from the 1-based start to the end; a start past the
            // end gives "". There is no lower-bound check, so a start below 1 gives substring a
            // negative index and throws StringIndexOutOfBoundsException.
            case 2: {
                String value = "";
                if (values[0] != null)
                    value = values[0].toString();
                int wordsize = NumberUtils.SafeToInt(values[1]);
                int start = wordsize - 1;
                if (start >= value.length())
                    return "";
                return value.substring(start);
            }
            case 3: {
                String value = "";
                if (values[0] != null)
                    value = values[0].toString();
                // Converts the 1-based start to a Java index, which is checked against the end
                // before the lower bound.
                int indexOfFirstChar = NumberUtils.SafeToInt(values[1]) - 1;
                if (indexOfFirstChar >= value.length())
                    return "";
                if (indexOfFirstChar < 0)
                    throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_MIDINDEXERROR",
                            "VBS Runtime Error. Index for 'MID' function should be greater than zero."), -1, m_runtime.getCurrentCodeLine());
                int length = NumberUtils.SafeToInt(values[2]);
                // A length past the end returns the tail. Mid("abcdef", 2, 3) has index 1, and 6 -
                // 1 = 5 is not less than 3, so substring(1, 4) gives "bcd".
                if (value.length() - indexOfFirstChar < length)
                    return value.substring(indexOfFirstChar);
                return value.substring(indexOfFirstChar, length + indexOfFirstChar);
            }
        }
        // The error text names the function "SubString", not "Mid".
        throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}",
                        "SubString"), -1,
                m_runtime.getCurrentCodeLine());
    }

    /**
     * Returns a 1-based position. A miss returns -1, because iPos keeps its -2 start value before
     * the final +1.
     */
    private Object InternalInStr(Object[] values) throws XoneScriptException {
        CheckNullParameters("InStr", values);
        int iPos = -2;
        int iStartPos;
        int iFound;
        String value1;
        String value2;
        switch (values.length) {
            case 2:
                value1 = values[0] != null ? values[0].toString() : "";
                value2 = values[1] != null ? values[1].toString() : "";
                // InStr("hello", "l") finds index 2 and returns 3.
                iFound = value1.indexOf(value2);
                break;
            case 3:
                if (values[0] instanceof String) {
                    // the third argument is read but no start position is applied
                    value1 = values[0] != null ? values[0].toString() : "";
                    NumberUtils.SafeToInt(values[2]);
                    value2 = values[1] != null ? values[1].toString() : "";
                    iFound = value1.indexOf(value2);
                } else {
                    // With a numeric first argument, the form is (start, text, search): InStr(3,
                    // "abcabc", "a") searches from index 2, finds 3 and returns 4.
                    iStartPos = NumberUtils.SafeToInt(values[0]);
                    value1 = values[1] != null ? values[1].toString() : "";
                    value2 = values[2] != null ? values[2].toString() : "";
                    iFound = value1.indexOf(value2, iStartPos - 1);
                }
                break;
            case 4:
                // A fourth argument is accepted but not read. String.indexOf treats a negative
                // start as 0.
                iStartPos = NumberUtils.SafeToInt(values[0]) - 1;
                value1 = values[1] != null ? values[1].toString() : "";
                value2 = values[2] != null ? values[2].toString() : "";
                iFound = value1.indexOf(value2, iStartPos);
                break;
            default:
                throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}",
                        "InStr"), -1, m_runtime.getCurrentCodeLine());
        }
        if (-1 != iFound)
            iPos = iFound;
        return iPos + 1;
    }

    /**
     * Dispatches on the lowercase name that Invoke passes. Each conversion needs exactly one
     * argument.
     */
    private Object InternalConvert(String method, Object[] values) throws XoneScriptException {
        CheckNullParameters(method, values);
        CheckIncorrectParamCount(method, values, (int) '\001');
        if (method.compareToIgnoreCase("clng") == 0)
            return NumberUtils.SafeToLongObj(values[0]);
        if (method.compareToIgnoreCase("cint") == 0)
            return NumberUtils.SafeToLongObj(values[0]);
        if (method.compareToIgnoreCase("int") == 0)
            return (long) Math.floor(NumberUtils.SafeToDoubleObj(values[0]));
        if (method.compareToIgnoreCase("fix") == 0)
            return InternalFix(values);
        if (method.compareToIgnoreCase("cdbl") == 0)
            return NumberUtils.SafeToDoubleObj(values[0]);
        if (method.compareToIgnoreCase("csng") == 0)
            return NumberUtils.SafeToDoubleObj(values[0]);
        if (method.compareToIgnoreCase("cstr") == 0)
            return StringUtils.SafeToString(values[0]);
        if (method.compareToIgnoreCase("cdate") == 0)
            return InternalCDate(values);
        // Invoke only sends the eight names tested above, so this is reached only by another
        // caller.
        throw new XoneScriptException(
                m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNSYMBOL","VBS Runtime Error. Unknown symbol '{0}'").replace("{0}",method),
                -1, m_runtime.getCurrentCodeLine());
    }

    private Object InternalSqrt(Object[] values) throws XoneScriptException {
        CheckNullParameters("Sqr", values);
        CheckIncorrectParamCount("Sqr", values, (int) '\001');
        // A negative argument gives NaN, not an error.
        return (Math.sqrt(NumberUtils.SafeToDouble(values[0])));
    }

    private Object ExecuteNotOperator(Object[] values) throws XoneScriptException {
        CheckNullParameters("operator NOT", values);
        CheckIncorrectParamCount("operator NOT", values, (int) '\001');
        // Integer types get a bitwise complement: Not 0 gives -1 and Not 5 gives -6. Every other
        // type is turned into a boolean and negated.
        if (values[0] instanceof Long)
            return ~Long.valueOf(NumberUtils.SafeToLong(values[0]));
        if (values[0] instanceof Integer)
            return ~Integer.valueOf(NumberUtils.SafeToInt(values[0]));
        return !NumberUtils.SafeToBool(values[0]);
    }

    private Object ExecuteIsOperator(Object[] values) throws XoneScriptException {
        CheckNullParameters("operator IS", values);
        CheckIncorrectParamCount("operator IS", values, 2);
        // True only when both operands are null. Two references to the same non-null object give
        // false.
        return (values[0] == null && values[1] == null);
    }

    private Object LogicAnd(Object[] values) throws XoneScriptException {
        CheckNullParameters("operator AND", values);
        CheckIncorrectParamCount("operator AND", values, 2);
        boolean bLogicalAnd = false;
        // A Long on either side makes the operator a 64-bit bitwise AND; otherwise an Integer on
        // either side makes it a 32-bit one. For example 6 And 3 gives 2. The Long test comes
        // first, so a Long with an Integer stays 64-bit.
        if ((values[0] instanceof Long) || (values[1] instanceof Long)) {
            long long1 = NumberUtils.SafeToLong(values[0]);
            long long2 = NumberUtils.SafeToLong(values[1]);
            return (long1 & long2);
        }
        if ((values[0] instanceof Integer) || (values[1] instanceof Integer)) {
            int int1 = NumberUtils.SafeToInt(values[0]);
            int int2 = NumberUtils.SafeToInt(values[1]);
            return (int1 & int2);
        }
        // The boolean path only runs when neither operand is a Long or an Integer. Both values
        // were evaluated before Invoke was called, so skipping the second SafeToBool saves no
        // script work.
        bLogicalAnd = NumberUtils.SafeToBool(values[0]);
        bLogicalAnd = bLogicalAnd && NumberUtils.SafeToBool(values[1]);
        return bLogicalAnd;
    }

    private Object LogicOr(Object[] values) throws XoneScriptException {
        CheckNullParameters("operator OR", values);
        CheckIncorrectParamCount("operator OR", values, (int) '\002');
        boolean bLogicalAnd = false;
        // Same type order as LogicAnd, with bitwise OR: 6 Or 3 gives 7.
        if ((values[0] instanceof Long) || (values[1] instanceof Long)) {
            long long1 = NumberUtils.SafeToLong(values[0]);
            long long2 = NumberUtils.SafeToLong(values[1]);
            return (long1 | long2);
        }
        if ((values[0] instanceof Integer) || (values[1] instanceof Integer)) {
            int int1 = NumberUtils.SafeToInt(values[0]);
            int int2 = NumberUtils.SafeToInt(values[1]);
            return (int1 | int2);
        }
        bLogicalAnd = NumberUtils.SafeToBool(values[0]);
        bLogicalAnd = bLogicalAnd || NumberUtils.SafeToBool(values[1]);
        return bLogicalAnd;
    }

    private Object CompareItems(String methodName, Object[] values) throws XoneScriptException {
        CheckNullParameters(methodName, values);
        CheckIncorrectParamCount(methodName, values, 0x2);
        boolean result = false;
        // A null on either side makes every ordered comparison false.
        if (values[0] == null || values[1] == null)
            return false;
        // string comparison is special...
        if (values[0] instanceof String) {
            if (methodName.equals("<"))
                result = values[0].toString().compareTo(values[1].toString()) < 0;
            else if (methodName.equals(">"))
                result = values[0].toString().compareTo(values[1].toString()) > 0;
            else if (methodName.equals("<="))
                result = values[0].toString().compareTo(values[1].toString()) <= 0;
            else if (methodName.equals(">="))
                result = values[0].toString().compareTo(values[1].toString()) >= 0;
            return result;
        } else {
            // A Calendar on the left makes both sides go through SafeToDate. Calendar.equals also
            // compares settings such as the time zone, so <= and >= count only exact matches in
            // every setting as equal.
            if (values[0] instanceof Calendar) {
                Calendar date1 = ObjUtils.SafeToDate(values[0]);
                Calendar date2 = ObjUtils.SafeToDate(values[1]);
                if (methodName.equals("<"))
                    result = date1.before(date2);
                else if (methodName.equals(">"))
                    result = date1.after(date2);
                else if (methodName.equals("<="))
                    result = date1.before(date2) || (date1.equals(date2));
                else if (methodName.equals(">="))
                    result = date1.after(date2) || (date1.equals(date2));
                return result;
            } else { // pure number
                // All other types are compared as doubles, so any comparison with NaN is false.
                double number1 = NumberUtils.SafeToDouble(values[0]);
                double number2 = NumberUtils.SafeToDouble(values[1]);
                if (methodName.equals("<"))
                    result = number1 < number2;
                else if (methodName.equals(">"))
                    result = number1 > number2;
                else if (methodName.equals("<="))
                    result = number1 <= number2;
                else if (methodName.equals(">="))
                    result = number1 >= number2;
            }
        }
        return result;
    }

    /**
     * Makes both operands one type by rewriting the caller's array. Two nulls are left alone, and
     * a single null becomes the other side's default value.
     */
    private void CoerceValues(Object[] values) throws XoneScriptException {
        CheckIncorrectParamCount("CoerceValues", values, 0x2);
        if (values[0] == null && values[1] == null)
            return;
        if (values[0] == null)
            values[0] = GetNullValue(values[1]);
        else if (values[1] == null)
            values[1] = GetNullValue(values[0]);
        // make sure value 1 is the same type as value 2
        boolean bConverted = false;
        try {
            // First tries to convert the left value to the right value's class. If that throws, or
            // the classes already match, the right value is converted to the left value's class
            // instead.
            if (!values[0].getClass().getName().equals(values[1].getClass().getName())) {
                values[0] = ObjUtils.ChangeType(values[0], values[1].getClass());
                bConverted = true;
            }
        } catch (Exception e) {
            bConverted = false;
        }
        if (!bConverted)
            values[1] = ObjUtils.ChangeType(values[1], values[0].getClass());
    }

    private Object GetNullValue(Object value) {
        if (value instanceof String)
            return "";

        if (value instanceof Boolean)
            return Boolean.FALSE;
        if (ObjUtils.IsNumeric(value))
            return 0L;
        if (ObjUtils.IsDate(value))
            Calendar.getInstance().setTime(new Date(0));
        return 0.;
    }

    private Object Power(Object[] values) throws XoneScriptException {
        CheckNullParameters("operator ^", values);
        CheckIncorrectParamCount("operator ^", values, 0x2);
        // check null...
        if (values[0] == null || values[1] == null)
            return null;
        double nRes = Double.NaN;
        double nExponent = NumberUtils.SafeToDouble(values[1]);
        nRes = Power(NumberUtils.SafeToDouble(values[0]), nExponent);
        return nRes;
    }

    /**
     * Computes n raised to nExponent. Whole exponents use repeated multiplication. Other
     * exponents use Math.pow. For example, 4^0.5 gives 2.
     */
    private double Power(double n, double nExponent) {
        double nRes = Double.NaN;
        // special case for integer exponents 
        double intPart = Math.floor(nExponent);
        // A whole exponent multiplies 1 by n |nExponent| times, taking the reciprocal for a
        // negative exponent. For example, 2^3 goes 1 → 2 → 4 → 8.
        if ((nExponent - intPart) == 0.) {
            nRes = 1.;
            // The loop runs |nExponent| times, so 2^-2 builds 4 and returns 0.25, and 0^-1 returns
            // 1/0, which is Infinity. Very large whole exponents loop that many times.
            for (int i = 0; i < Math.abs(nExponent); i++) {
                nRes *= n;
            }
            return nExponent < 0 ? 1. / nRes : nRes;
        }
        return Math.pow(n, nExponent);
    }

    private Object DivideItems(Object[] values, boolean bIntegerDivision) throws XoneScriptException {
        CheckNullParameters(bIntegerDivision ? "operator \\" : "operator /", values);
        CheckIncorrectParamCount(!bIntegerDivision ? "operator /" : "operator \\", values, 0x2);
        // Coercion comes first so both operands share one type. A single null has then been
        // replaced, so the null return below happens only when both were null.
        CoerceValues(values); // important!
        if (values[0] == null || values[1] == null)
            return null;

        // A string left over after coercion cannot be divided and is a type mismatch.
        if (values[0] instanceof String)
            throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH",
                    "VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
        if (!bIntegerDivision) {
            double nDivisor = NumberUtils.SafeToDouble(values[1]);
            // "/" always divides as double: 7 / 2 gives 3.5, and a zero divisor gives Infinity or
            // NaN, not an error.
            return NumberUtils.SafeToDouble(values[0]) / nDivisor;
        }
        // Only "\" reaches this point. Long division truncates toward zero, so 7 \ 2 gives 3 and
        // -7 \ 2 gives -3; a zero divisor throws ArithmeticException.
        if ((values[0] instanceof Long) || (values[0] instanceof Integer) || bIntegerDivision) {
            long nDivisor = NumberUtils.SafeToLong(values[1]);
            return NumberUtils.SafeToLong(values[0]) / nDivisor;
        }
        return null;
    }

    /**
     * A String operand is accepted only if it is a numeric literal. If either side is Double,
     * Float or a string that is not a whole number, the product is a double. Otherwise it is a
     * long product, where overflow wraps.
     */
    private Object MultiplyItems(Object[] values) throws XoneScriptException {
        CheckNullParameters("operator *", values);
        CheckIncorrectParamCount("operator *", values, 2);
        if (values[0] == null || values[1] == null)
            return null;
        if ((values[0] instanceof String && !StringUtils.IsNumericLiteral(StringUtils.SafeToString(values[0]))) || (values[1] instanceof String &&
                !StringUtils.IsNumericLiteral(StringUtils.SafeToString(values[1])))) {
            throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH",
                    "VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
        } else if ((values[0] instanceof Double) || (values[0] instanceof Float) ||
                (values[1] instanceof Double) || (values[1] instanceof Float)) {
            // The Double and Float test comes before the integer-string test, so 2.0 times a
            // numeric string is always a double product.
            return NumberUtils.SafeToDouble(values[0]) * NumberUtils.SafeToDouble(values[1]);
        } else if ((values[0] instanceof String && !NumberUtils.IsInteger(values[0])) ||
                (values[1] instanceof String && !NumberUtils.IsInteger(values[1]))) {
            return NumberUtils.SafeToDouble(values[0]) * NumberUtils.SafeToDouble(values[1]);
        } else {
            return NumberUtils.SafeToLong(values[0]) * NumberUtils.SafeToLong(values[1]);
        }
    }

    /**
     * Subtracts the second value from the first (operator -).
     *
     * @param values operands
     * @return result
     */
    private Object SubtractItems(Object[] values) throws XoneScriptException {
        CheckNullParameters("operator -", values);
        CheckIncorrectParamCount("operator -", values, 0x2);
        if (values[0] == null || values[1] == null)
            return null;
        if (values[0] instanceof String && values[1] instanceof String)
            return StringUtils.removeChars(values[0].toString(), values[1].toString());
        // A Double or Float on either side makes the result a double difference.
        if ((values[0] instanceof Double) || (values[0] instanceof Float)
                || (values[1] instanceof Double) || (values[1] instanceof Float)) {
            double nNum1 = NumberUtils.SafeToDouble(values[0]);
            double nNum2 = NumberUtils.SafeToDouble(values[1]);
            return nNum1 - nNum2;
        } else {
            if (!((values[0] instanceof Long) || (values[0] instanceof Integer))) {
                if (ObjUtils.IsDate(values[0])) {
                    // date minus date gives the difference in milliseconds
                    if (ObjUtils.IsDate(values[1]))
                    {
                        Calendar hour1 = ObjUtils.SafeToDate(values[0]);
                        Calendar hour2 = ObjUtils.SafeToDate(values[1]);
                        double nVal1 = hour1.getTimeInMillis();
                        double nVal2 = hour2.getTimeInMillis();
                        return (nVal1 - nVal2);
                    }
                    // otherwise the second value is a number of days to subtract
                    long nDaysToAdd = NumberUtils.SafeToLong(values[1]);
                    Calendar nOriginalDate = ObjUtils.SafeToDate(values[0]);
                    Calendar newCal = Calendar.getInstance();
                    // Days are turned into milliseconds, 86,400,000 per day, so subtracting 2
                    // moves the instant back 172,800,000 ms. The new Calendar uses the default
                    // zone.
                    newCal.setTime(new Date(nOriginalDate.getTime().getTime() - nDaysToAdd * 24 * 60 * 60 * 1000));
                    return newCal;
                }
                // Any left operand that is neither an integer, a floating type nor a date ends
                // here with a fixed message.
                throw new XoneScriptException("Error de ejecuci\ufffdn. No coinciden los tipos.",
                        -1, m_runtime.getCurrentCodeLine());
            }
        }
        // Long or Integer on the left with a non-floating right side subtracts as long, converting
        // the right side with SafeToLong.
        return NumberUtils.SafeToLong(values[0]) - NumberUtils.SafeToLong(values[1]);
    }

    /**
     * Adds items together (+)
     *
     * @param values operands
     * @return result
     */
    private Object AddItems(Object[] values) throws XoneScriptException {
        CheckNullParameters("operator +", values);
        CheckIncorrectParamCount("operator +", values, 2);
        Object val1 = values[0];
        Object val2 = values[1];
        // A null beside text becomes "", so Null + "a" gives "a". A null beside anything else
        // makes the sum null.
        if (val1 == null || val2 == null) {
            if (val1 instanceof CharSequence || val2 instanceof CharSequence) {
                if (val1 == null)
                    val1 = "";
                if (val2 == null)
                    val2 = "";
            } else
                return null;
        }
        // Two strings are joined. A numeric string next to a number counts as that number, so
        // "3" + 4 gives 7 as 3 + "4" does.
        if (val1 instanceof String && val2 instanceof Number && NumberUtils.SafeToDoubleObj(val1) != null)
            val1 = NumberUtils.IsInteger(val1) ? (Object) NumberUtils.SafeToLongObj(val1) : NumberUtils.SafeToDoubleObj(val1);
        // Numeric text next to a Number becomes a Long when it is a whole number and a Double
        // otherwise.
        if (val2 instanceof String && val1 instanceof Number && NumberUtils.SafeToDoubleObj(val2) != null)
            val2 = NumberUtils.IsInteger(val2) ? (Object) NumberUtils.SafeToLongObj(val2) : NumberUtils.SafeToDoubleObj(val2);
        // Text still on the left concatenates whatever is on the right: "3" + "4" gives "34" and
        // "a" + 1 gives "a1".
        if (val1 instanceof String)
            return val1.toString() + StringUtils.SafeToString(val2);
        // A floating type on either side gives a double sum: 1 + 2.5 gives 3.5.
        if ((val1 instanceof Double) || (val1 instanceof Float) || (val2 instanceof Double) || (val2 instanceof Float)) {
            double nNum1 = NumberUtils.SafeToDouble(val1);
            double nNum2 = NumberUtils.SafeToDouble(val2);
            return nNum1 + nNum2;
        }
        // Integer types are widened to long, so two Integers produce a Long. Any other mix, such
        // as a Calendar with a string, falls through to null.
        if ((val1 instanceof Long) || (val1 instanceof Integer) || (val2 instanceof Long) || (val2 instanceof Integer))
            return NumberUtils.SafeToLong(val1) + NumberUtils.SafeToLong(val2);
        return null;
    }

    /**
     * Unary minus
     *
     * @param values operand
     * @return result
     */
    private Object UnaryMinus(Object[] values) throws XoneScriptException {
        CheckNullParameters("operator unary -", values);
        CheckIncorrectParamCount("operator unary -", values, 1);
        // Negating Null gives 0L, not null.
        if (values[0] == null)
            return 0L;
        int nTypes = ObjUtils.GetTypeTag(values[0]);
        // Tags 4 and 5 are negated as doubles; tags 1, 2 and 3 as longs, so the result is a Double
        // or a Long. Any other tag, including a plain string, is a type mismatch.
        switch (nTypes) {
            case 4:
            case 5: // floating point
                return -NumberUtils.SafeToDouble(values[0]);
            case 1:
            case 2: // integral
            case 3:
                return -NumberUtils.SafeToLong(values[0]);
            default:
                throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH",
                        "VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
        }
    }

    private Object InternalIsDate(Object[] values) throws XoneScriptException {
        CheckNullParameters("IsDate", values);
        boolean result = false;
        CheckIncorrectParamCount("IsDate", values, 1);
        try {
            Object oLoad = values[0];
            if (oLoad == null)
                Boolean.valueOf(false);
            // An empty string is never a date.
            if ("".equals(oLoad))
                return false;
            // A Calendar counts as a date only when its instant is not exactly the epoch, so a
            // Calendar set to 1 January 1970 00:00 UTC reports false.
            if (oLoad instanceof Calendar)
                if (Math.abs(((Calendar) oLoad).getTime().getTime()) > 0)
                {
                    return true;
                }
                else
                    return false;

            Context activity = m_runtime.getLocale().currentContext() ;

            try {
                // Other values are parsed from their String.valueOf text. A parse failure is
                // swallowed and leaves the result false, and a parse to the epoch also gives
                // false.
                Calendar cal = StringUtils.ParseDateString(activity, String.valueOf(oLoad));
                result = (Math.abs(cal.getTime().getTime()) > 0) ;
            }catch ( Exception e ){}

        } catch (Exception e) {
            throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR",
                    "VBS Runtime Error. ").concat(e.getMessage()),
                    -1, m_runtime.getCurrentCodeLine());
        }
        return result;
    }

    /**
     * Arguments are (interval, amount, date), and a new Calendar is returned. The intervals "s",
     * "n", "h" and "d" use Calendar.add; "m" and "yyyy" set fields by hand and keep the day inside
     * the target month; any other text adds days.
     */
    private Object InternalDateAdd(Object[] values) throws XoneScriptException {
        CheckNullParameters("DateAdd", values);
        CheckIncorrectParamCount("DateAdd", values, 3);
        try {
            String szField = String.valueOf(values[0]);
            long nValue = 0;
            // Only Long and Integer amounts are read. A Double or a numeric string leaves the
            // amount at 0, so the date comes back unchanged.
            if (values[1] instanceof Long)
                nValue = (Long) (values[1]);
            if (values[1] instanceof Integer)
                nValue = (Integer) (values[1]);
            int nField = java.util.Calendar.DATE;
            boolean bMore = false;
            Calendar cal = null;
            if (values[2] instanceof Calendar)
                cal = (Calendar) ( (Calendar) values[2]).clone();
            if (values[2] instanceof Date) {
                cal = java.util.Calendar.getInstance();
                cal.setTime((Date) values[2]);
            }
            if (values[2] instanceof String) {
                cal = ObjUtils.SafeToDateFromInstance(values[2]);
            }
            // Interval codes are matched exactly and are case-sensitive, so "M" or "D" fall to the
            // default branch and add days.
            if ("s".equals(szField)) {
                nField = java.util.Calendar.SECOND;
                bMore = true;
            } else if ("n".equals(szField)) {
                nField = java.util.Calendar.MINUTE;
                bMore = true;
            } else if ("h".equals(szField)) {
                nField = java.util.Calendar.HOUR_OF_DAY;
                bMore = true;
            } else if ("d".equals(szField)) {
                nField = java.util.Calendar.DAY_OF_YEAR;
                bMore = true;
            } else if ("m".equals(szField)) {
                int nMonth = cal.get(java.util.Calendar.MONTH);
                int nYear = cal.get(java.util.Calendar.YEAR);
                // The amount is split into whole years and leftover months, with a carry at each
                // end. Adding 14 to March gives one year and May. Adding -1 to January gives 0
                // years and month -1, which wraps to December of the previous year.
                int nToAdd = (int) (nValue / 12);

                nYear += nToAdd;

                nToAdd = (int) (nValue % 12);
                nMonth += nToAdd;
                if (nMonth > 11) {
                    nMonth -= 12;
                    nYear++;
                } else if (nMonth < 0) {
                    nMonth += 12;
                    nYear--;
                }
                int day = cal.get(java.util.Calendar.DATE) ;
                cal.set(java.util.Calendar.MONTH, nMonth);
                cal.set(java.util.Calendar.YEAR, nYear);
                // step back from the original day until it exists in the target month
                boolean result = false;
                // The lenient Calendar rolls an impossible date forward, so the day is lowered
                // until the fields read back unchanged. 31 January plus 1 month tries 31 February,
                // which reads back as 3 March (or 2 March in a leap year), and ends on the last
                // day of February.
                while (!result) {
                    cal.set(java.util.Calendar.DATE, day);
                    cal.set(java.util.Calendar.MONTH, nMonth);
                    cal.set(java.util.Calendar.YEAR, nYear);
                    if ( day == cal.get(java.util.Calendar.DATE)
                            && nMonth == cal.get(java.util.Calendar.MONTH)
                            && nYear == cal.get(java.util.Calendar.YEAR) ) result = true ;
                    else
                        day-- ;
                }
                // Makes the Calendar compute its time from the fields just set, so the value
                // returned has consistent fields.
                cal.setTime(cal.getTime());
            } else if ("yyyy".equals(szField)) {
                // The same day clamp applies to years: 29 February 2024 plus 1 year becomes 28
                // February 2025.
                int nYear = (int) (cal.get(java.util.Calendar.YEAR) + nValue);
                boolean result = false;
                int day = cal.get(java.util.Calendar.DATE) ;
                int month = cal.get(java.util.Calendar.MONTH) ;
                while (!result) {
                    cal.set(java.util.Calendar.DATE, day);
                    cal.set(java.util.Calendar.MONTH, month);
                    cal.set(java.util.Calendar.YEAR, nYear);
                    if ( day == cal.get(java.util.Calendar.DATE)
                            && month == cal.get(java.util.Calendar.MONTH)
                            && nYear == cal.get(java.util.Calendar.YEAR) ) result = true ;
                    else
                        day-- ;
                }

                cal.setTime(cal.getTime());
            } else {
                // any other interval adds days
                nField = java.util.Calendar.DAY_OF_YEAR;
                bMore = true;
            }
            if (bMore) {
                // The amount is cast to int before the add, and getTime forces the Calendar to
                // compute the result right away.
                cal.add(nField, (int) nValue);
                cal.getTime();
            }
            return cal;
        } catch (Exception e) {
            throw new XoneScriptException(e, m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR",
                    "VBS Runtime Error. ").concat(e.getMessage()),
                    -1, m_runtime.getCurrentCodeLine());
        }
    }

    /**
     * Arguments are (interval, first date, second date), and the result is the second minus the
     * first.
     */
    private Object InternalDateDiff(Object[] values) throws XoneScriptException {
        CheckNullParameters("DateDiff", values);
        CheckIncorrectParamCount("DateDiff", values, 3);
        try {
            String szField = String.valueOf(values[0]);
            Calendar cal2 = ObjUtils.SafeToDate(values[2]);
            Calendar cal1 = ObjUtils.SafeToDate(values[1]);
            // Also the divisor for any unknown interval, which therefore counts seconds.
            long nDivideBy = 1000; // assume seconds...
            if ("s".equals(szField))
                nDivideBy = 1000;
            else if ("n".equals(szField))
                nDivideBy = 1000 * 60;
            else if ("h".equals(szField))
                nDivideBy = 1000 * 60 * 60;
            else if ("d".equals(szField))
                nDivideBy = 1000 * 60 * 60 * 24;
            else if ("m".equals(szField)) {
                // Months are counted from year and month numbers only, so 31 January to 1 February
                // gives 1, while 1 January to 31 January gives 0.
                int nMonths1 = 12 * cal1.get(java.util.Calendar.YEAR);
                int nMonths2 = 12 * cal2.get(java.util.Calendar.YEAR);

                nMonths1 += cal1.get(java.util.Calendar.MONTH);
                nMonths2 += cal2.get(java.util.Calendar.MONTH);

                return nMonths2 - nMonths1;
            } else if ("yyyy".equals(szField)) {
                // Only the year numbers count, so 31 December to 1 January gives 1.
                return cal2.get(java.util.Calendar.YEAR) - cal1.get(java.util.Calendar.YEAR);
            }
            // Long division truncates toward zero: 90 minutes with "h" gives 1, and a second date
            // earlier than the first gives a negative count.
            return (cal2.getTime().getTime() - cal1.getTime().getTime()) / nDivideBy;
        } catch (Exception e) {
            throw new XoneScriptException(e,m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR", "VBS Runtime Error. ") +
                    (TextUtils.isEmpty(e.getMessage()) ? Utils.getThrowableMessage(e) : e.getMessage()),
                    -1, m_runtime.getCurrentCodeLine());
        }
    }

    private Object InternalCDate(Object[] values) throws XoneScriptException {
        CheckNullParameters("CDate", values);
        CheckIncorrectParamCount("CDate", values, 1);
        Object load = values[0];
        // A null argument gives the epoch instant rather than an error.
        if (load == null)
            return new Date(0);
        // A Date comes back as the same object; a Calendar comes back as its Date.
        if (load instanceof Date)
            return load;
        if (load instanceof Calendar)
            return ((Calendar) load).getTime();
        Context activity = m_runtime.getLocale().currentContext() ;
        try {
            // Text is parsed with the app context and the extra argument 4. A parse failure
            // becomes a script error carrying the parser's message.
            return StringUtils.ParseDateString(activity, String.valueOf(load), 4).getTime();
        } catch (Exception e) {
            throw new XoneScriptException(e.getMessage(), -1, m_runtime.getCurrentCodeLine());
        }
    }

    private Object InternalLCase(Object[] values) throws XoneScriptException {
        CheckNullParameters("LCase", values);
        CheckIncorrectParamCount("LCase", values, (int) '\001');
        Object value = values[0];
        if (value == null)
            return "";
        // toLowerCase here follows the default locale, unlike the Locale.US casing Invoke uses for
        // function names.
        return value.toString().toLowerCase();
    }

    private Object InternalUCase(Object[] values) throws XoneScriptException {
        CheckNullParameters("UCase", values);
        CheckIncorrectParamCount("UCase", values, (int) '\001');
        Object value = values[0];
        if (value == null)
            return "";
        // toUpperCase here follows the default locale as well.
        return value.toString().toUpperCase();
    }

    /**
     * Only Long, Integer, Double, Float and whole-number strings are handled. Everything else,
     * including a string that does not parse, yields 0L.
     */
    private Object InternalAbs(Object[] values) throws XoneScriptException {
        CheckNullParameters("Abs", values);
        CheckIncorrectParamCount("Abs", values, (int) '\001');
        Object value = values[0];
        if (value == null)
            return 0L;
        try {
            // The result keeps the input's numeric type. Math.abs leaves Long.MIN_VALUE and
            // Integer.MIN_VALUE negative, because their positive value does not fit the type.
            if (value instanceof Long)
                return Math.abs((Long) value);
            if (value instanceof Integer)
                return Math.abs((Integer) value);
            if (value instanceof Float)
                return Math.abs((Float) value);
            if (value instanceof Double)
                return Math.abs((Double) value);
            if (value instanceof String)
                return Math.abs(Long.parseLong((String) value));
        } catch (NumberFormatException e) {
        }
        return 0L;
    }

    /**
     * This function cannot be invoked: internal VBS runtime implementation classes have no properties nor methods.
     */
    @Override
    public Object GetPropertyManager(String func, Object[] values) throws XoneScriptException {
        throw new XoneScriptException(
                m_runtime.GetMessage("SYS_MSG_VBS_CLASSHASNOPROPS","VBS Runtime Error. This object has no properties nor methods."),
                -1, m_runtime.getCurrentCodeLine());
    }

    /**
     * Requires an exact count and a non-null array, which is why callers run CheckNullParameters
     * first.
     */
    private void CheckIncorrectParamCount(String method, Object[] oValues, int nExpectedParamCount) throws XoneScriptException {
        if (oValues.length != nExpectedParamCount)
            throw new XoneScriptException(
                    m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                            .replace("{0}", method),
                    -1, m_runtime.getCurrentCodeLine());
    }

    private void CheckIncorrectParamCount(String method, Object[] values, int minimum, int maximum) throws XoneScriptException {
        // Both limits are inclusive: StrComp passes 2 and 3, so two or three arguments are
        // accepted.
        if ( ( values.length < minimum ) || ( values.length > maximum )  )
            throw new XoneScriptException(
                    m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                            .replace("{0}", method),
                    -1, m_runtime.getCurrentCodeLine());

    }

    private void CheckNullParameters(String method, Object[] values) throws XoneScriptException {
        // Only the array reference is checked. Null elements are script Empty or Null values, and
        // each helper decides how to treat them.
        if (values == null)
            throw new XoneScriptException(
                    m_runtime.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", method),
                    -1, m_runtime.getCurrentCodeLine());
    }

    /*
     * Tells whether the given name is one of the built-in runtime functions handled by Invoke.
     */
    public boolean isRuntimeFunction(String szFunctionName) {
        // Lowercases with Locale.US, as Invoke does, so both agree on which names match. A null
        // name throws NullPointerException.
        return RUNTIME_FUNCTION_NAMES.contains(szFunctionName.toLowerCase(Locale.US));
    }

    private Object Rnd(Object[] values) throws XoneScriptException {
        // A positive first argument is used as the seed. Zero, a negative value, a non-number or
        // no argument leaves a new, unseeded generator.
        int nRandomSeed = 0;
        if (values != null)
            if (values.length > 0)
                nRandomSeed = NumberUtils.SafeToInt(values[0], 0);
        // A new Random is created on each call, so Rnd(5) returns the same number every time while
        // Rnd() varies. The value is always at least 0 and less than 1.
        Random rand = new Random();
        if (nRandomSeed > 0)
            rand.setSeed(nRandomSeed);
        return rand.nextDouble();

    }

    private Object InternalStartWith(Object[] values) throws XoneScriptException {
        CheckIncorrectParamCount("StartWith", values, 2);
        // Either side null gives FALSE. The test is case-sensitive, and an empty prefix gives
        // true.
        if (values[0] == null || values[1] == null)
            return Boolean.FALSE;
        return StringUtils.SafeToString(values[0]).startsWith(StringUtils.SafeToString(values[1]));
    }

    private Object InternalEndWith(Object[] values) throws XoneScriptException {
        CheckIncorrectParamCount("EndWith", values, 2);
        // Same rules as StartWith, applied to the end of the text.
        if (values[0] == null || values[1] == null)
            return Boolean.FALSE;
        return StringUtils.SafeToString(values[0]).endsWith(StringUtils.SafeToString(values[1]));
    }

    /**
     * The three overrides that follow give no type info, default method or name: each returns null
     * for any input.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String szFuncName) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }
}
