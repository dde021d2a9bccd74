package xone.runtime.core;

import static org.junit.Assert.assertEquals;

import com.pelvera.interfaces.FormulaToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xone.utils.NumberUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormulaParserTest {

    private static Object eval(String sFormula) {
        Object o = new FormulaParser(null).EvaluateFormula(sFormula);
        return o instanceof FormulaToken ? ((FormulaToken) o).getRawTokenValue() : o;
    }

    @Test
    public void aTighterOperatorAfterALooserOneIsAppliedFirst() {
        assertEquals(14L, NumberUtils.SafeToLong(eval("2+3*4")));
        assertEquals(-1L, NumberUtils.SafeToLong(eval("5-2*3")));
        assertEquals(Boolean.TRUE, eval("7 = 3 + 4"));
        assertEquals(Boolean.TRUE, eval("1 = 1 or 2 = 3 and 4 = 5"));
    }
}
