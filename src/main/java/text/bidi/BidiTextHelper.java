/*
 * Applies a chosen text direction to registered views and adds or strips Unicode directional marks
 * (LRM, RLM, LRE, RLE, PDF). The enabled flag and the views registry are static, so they are
 * shared by all instances, while the current direction belongs to each instance. toDirection maps
 * app codes 1, 2 and 3 to LTR, RTL and FIRST_STRONG, with -1 meaning "none". applyDirection walks
 * the registered BidiViewState entries and handles each one according to its tag text.
 */
package text.bidi;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BidiTextHelper
{
    /**
     * Static but written by the constructor and by setEnabled, so the most recent write wins for
     * every instance.
     */
    public static boolean enabled = false;
    /**
     * Values are BidiViewState objects; notifyViewDirection looks them up by the view's id, so the
     * keys must be boxed Integer ids.
     */
    public static Map views  = new HashMap();

    public int direction = -1;
    
    public static String TAG_MLE="MLE";
    
    public BidiTextHelper(boolean enabled, int appDirection)
    {
        this.enabled = enabled;
        this.direction = toDirection(appDirection);
    }
    
    public static boolean isEnabled()
    {
        return enabled;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public void setDirection(int appDirection)
    {
        applyDirection(toDirection(appDirection), false);
    }
    
    public void applyDirection(int direction, boolean force)
    {
        // Does nothing when disabled or when there is no direction; a direction equal to the
        // current one is applied again only when force is true.
        if(isEnabled() && direction != -1 && !(direction == this.direction && !force))
        {
            this.direction = direction;
            
            for(Object key : views.keySet())
            {
                BidiViewState state = (BidiViewState) views.get(key);
                
                // Views whose own direction was recorded through notifyViewDirection keep that
                // direction.
                if(state.isDirectionSet())
                    continue;
                
                TextView view = state.getView();
                String tagValue = state.getText();
                
                if("".equals(tagValue))
                {
                    // preserveDirection true keeps the view unmarked, so later direction changes
                    // still reach it; preserveState true installs the selection callback on
                    // EditTexts.
                    applyDirectionToView(view, direction, true, true);
                }
                else if(TAG_MLE.equals(tagValue))
                {
                    // The "MLE" tag marks a multi-line field whose lines are re-marked by its
                    // watcher; with no selection, that covers the whole text.
                    state.getWatcher().applyToSelection(direction, false);
                    installActionCallback((EditText) view);
                }
                else
                {
                    view.setText(TextDirections.format(view.getText().toString(), tagValue, direction == View.TEXT_DIRECTION_LTR ? TextDirections.Direction.LTR : direction == View.TEXT_DIRECTION_RTL ? TextDirections.Direction.RTL : TextDirections.Direction.AUTO));
                }
            }
        }
    }
    
    public void applyCurrentDirection(TextView view, boolean preserveDirection)
    {
        applyDirectionToView(view, direction, preserveDirection, true);
    }
    
    public void applyDirectionToView(TextView view, int direction, boolean preserveDirection, boolean preserveState)
    {
        if(isEnabled() && view != null)
        {
            if(view instanceof EditText)
            {
                setEditTextDirection((EditText) view, direction, preserveState);
            }
            else
            {
                setViewDirection(view, direction);
            }
            
            // Recording the direction makes applyDirection skip this view from now on.
            if(!preserveDirection)
                notifyViewDirection(view, direction);
        }
    }
  
    public String formatCurrent(String text)
    {
        if(isEnabled() && direction != -1 && text != null)
        {
            // For example, with the direction resolved to LTR in an LTR locale, "abc" becomes LRM,
            // LRE, LRM, RLM, "abc", PDF, LRM.
            text = wrapText(text, direction);
        }
        
        return text;
    }
    
    public String formatWithDirection(String text, String format)
    {
        return formatFor(text, format, direction);
    }
    
    public String formatFor(String text, String format, int direction)
    {
        if(!isEnabled())
            return text;
        
        // -1 and any other unlisted value map to DEFAULT.
        TextDirections.Direction fmtDirection = (direction == View.TEXT_DIRECTION_LTR ? TextDirections.Direction.LTR : direction == View.TEXT_DIRECTION_RTL ? TextDirections.Direction.RTL : direction == View.TEXT_DIRECTION_FIRST_STRONG ? TextDirections.Direction.AUTO : TextDirections.Direction.DEFAULT);

        return TextDirections.format(text, format.toLowerCase(), fmtDirection);
    }
    
    
    public static void installActionCallback(EditText editText)
    {
        editText.setCustomSelectionActionModeCallback(new BidiActionCallback(editText));
    }
    
    public static String wrapText(String text, int direction)
    {
        boolean shouldLTR = detectDirection(direction, text) == View.TEXT_DIRECTION_LTR;
        // The outer marks follow the layout direction of the default locale, while the inner
        // embedding follows the content's direction.
        boolean useLTR = BidiTextHelper.getLayoutDirection(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;
        
        StringBuffer sb = new StringBuffer();
        
        char tMark   = (useLTR ? '\u200e' : '\u200f');
        char dMark   = (shouldLTR ? '\u202a' : '\u202b');

        sb.append(tMark).append(dMark).append('\u200e').append('\u200f').append(text).append('\u202c').append(tMark);
        
        return sb.toString();
    }
    
    /**
     * Wraps the text in a single embedding for the field's direction, resolving automatic
     * directions from content. When disabled, or for an empty field, the plain text is returned.
     */
    public static String wrapEditText(EditText edit)
    {
        String text = edit.getText().toString();
        
        if(isEnabled() && text.length() > 0)
        {
            int direction = edit.getTextDirection();
            
            if(direction != View.TEXT_DIRECTION_LTR && direction != View.TEXT_DIRECTION_RTL)
                direction = detectDirection(View.TEXT_DIRECTION_FIRST_STRONG, text);
                
            // Unlike wrapText, only one embedding and its PDF are added, with no outer marks.
            char dMark   = (direction == View.TEXT_DIRECTION_RTL ? (char) 0x202b : (char) 0x202a);
            
            text = dMark + text + (char) 0x202c;
        }
        
        return text;
    }
    
    public String stripMarks(String text)
    {
        if(isEnabled() && text != null)
        {
            // replaceAll takes a regex, but none of these five characters is a regex
            // metacharacter, so each is removed literally.
            text = text.replaceAll(String.valueOf((char) 0x202a), "");
            text = text.replaceAll(String.valueOf((char) 0x202b), "");
            text = text.replaceAll(String.valueOf((char) 0x202c), "");
            text = text.replaceAll(String.valueOf((char) 0x200e), "");
            text = text.replaceAll(String.valueOf((char) 0x200f), "");
        }
        
        return text;
    }
    
    
    /**
     * An explicit LTR or RTL is returned unchanged. Anything else is resolved from the first
     * character whose directionality is strongly left-to-right or right-to-left. Blank text, or
     * text with no such character, gives LTR, so "12 ab" resolves to LTR at 'a'.
     */
    public static int detectDirection(int direction, String text)
    {
        if(direction != View.TEXT_DIRECTION_LTR && direction != View.TEXT_DIRECTION_RTL)
        {
            if (text.trim().length() == 0)
                return View.TEXT_DIRECTION_LTR;

            for (int i = 0; i < text.length(); i++)
            {
                byte directionality = Character.getDirectionality(text.charAt(i));

                if ((directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT) || (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC))
                {
                    return View.TEXT_DIRECTION_RTL;
                }
                else if (directionality == Character.DIRECTIONALITY_LEFT_TO_RIGHT)
                {
                    return View.TEXT_DIRECTION_LTR;
                }
            }

            return View.TEXT_DIRECTION_LTR;
        }
        
        return direction;
    }

    
    public static int getLayoutDirection(Locale locale)
    {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
    
    
    public static int toDirection(int appDirection)
    {
        return appDirection == 1 ? View.TEXT_DIRECTION_LTR : appDirection == 2 ? View.TEXT_DIRECTION_RTL : appDirection == 3 ? View.TEXT_DIRECTION_FIRST_STRONG : -1;
    }


    public static void setViewDirection(TextView textView, int direction)
    {
        // Start alignment is applied even when the direction is -1 and left unset.
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        
        if(direction != -1)
            textView.setTextDirection(direction);
    }

    
    public static void notifyViewDirection(TextView textView, int direction)
    {
        if(!isEnabled())
            return;
        
        // The int id is boxed to Integer for the lookup; unregistered views are ignored.
        BidiViewState state = (BidiViewState) views.get(textView.getId());
        
        if(state == null)
            return;
        
        state.setDirection(direction);
    }
    
    public static void setEditTextDirection(EditText editText, int direction, boolean watchText)
    {
        // For multi-line fields only an explicit LTR or RTL is applied, and only while the text
        // holds no line marks, so marks placed by BidiEditWatcher keep control of the layout.
        if ((editText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        {
           if ((direction == View.TEXT_DIRECTION_LTR) || (direction == View.TEXT_DIRECTION_RTL))
           {
               // Only render this way if no marks are present
               String text = String.valueOf(editText.getText());

               if ((text.indexOf('\u200e') == -1) && (text.indexOf('\u200f') == -1))
               {
                   editText.setTextDirection(direction);
                   
                   // Setting the same content again lays out the existing text under the new
                   // direction; this also fires any text watchers on the field.
                   if (editText.getText().length() > 0)
                       editText.setText(editText.getText());
               }
           }
        }
        else
        {
            editText.setTextDirection(direction);
            
            if (editText.getText().length() > 0)
                editText.setText(editText.getText());
        }
        
        if(watchText)
            installActionCallback(editText);
    }
}
