/*
 * Keeps formula tokens in push order in a Vector. getTokenList hands out that live Vector, so
 * changes made through it affect the stack. Clone copies the order into a new stack but shares the
 * same token objects.
 */
package xone.runtime.core;

import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParseStack;

import java.util.Vector;

public class FormulaParseStack implements IFormulaParseStack {
    private final Vector<FormulaToken> m_tokens;

    public FormulaParseStack(){
        m_tokens = new Vector<FormulaToken>();
    }

    @Override
    public void Clear() {
        m_tokens.removeAllElements();
    }

    public void PushToken(FormulaToken token){
        m_tokens.addElement(token);
    }

    @Override
    public Vector<FormulaToken> getTokenList(){
        return m_tokens;
    }

    @Override
    public int getCount(){
        return m_tokens.size();
    }

    /**
     * Shallow copy: the new stack has its own Vector but holds the same token instances, so
     * clearing one stack leaves the other intact.
     */
    @Override
    public IFormulaParseStack Clone(){
        final FormulaParseStack fps = new FormulaParseStack();
        int count = m_tokens.size();
        for (int i=0;i<count;i++)
            fps.PushToken(m_tokens.get(i));
        return fps;
    }
}
