/*
 * A radio button bound to one question option: setOptionObject stores the option, renders its text
 * as compact HTML and applies the public checked flag.
 */
package app.core.base.widget.option;

import android.content.Context;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.text.HtmlCompat;

import app.model.Question;

/**
 * One answer option. Set checked before setOptionObject, which shows the option text and applies
 * the checked state.
 */
public class CustomRadioButton extends AppCompatRadioButton {
    public boolean checked;
    public Question.QuestionOption option;

    public CustomRadioButton(Context context) {
        super(context);
    }

    public void setOptionObject(Question.QuestionOption option) {
        this.option = option;
        // A null option text is shown as an empty label.
        setText(HtmlCompat.fromHtml(option.text == null ? "" : option.text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        setChecked(checked);
    }

    public Question.QuestionOption getOption() {
        return option;
    }
}
