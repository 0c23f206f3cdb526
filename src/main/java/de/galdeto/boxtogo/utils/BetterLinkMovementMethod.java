package de.galdeto.boxtogo.utils;

import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.text.Html;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that first offers each tapped link to a listener. When the listener
 * returns true the link counts as handled; otherwise the link opens as usual.
 */
public class BetterLinkMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickListener {
        /**
         * @return true when the click is handled, false to open the link as usual
         */
        boolean onClick(TextView textView, String url);
    }

    private static BetterLinkMovementMethod instance;

    private OnLinkClickListener onLinkClickListener;

    public static BetterLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new BetterLinkMovementMethod();
        }
        return instance;
    }

    /**
     * Adds the links of the Linkify mask to the text view and gives it its own instance.
     */
    public static BetterLinkMovementMethod linkify(int linkifyMask, TextView textView) {
        Linkify.addLinks(textView, linkifyMask);
        BetterLinkMovementMethod method = new BetterLinkMovementMethod();
        textView.setMovementMethod(method);
        return method;
    }

    /**
     * Makes the links of an HTML text (&lt;a href&gt;) clickable and gives the text view its own
     * instance.
     */
    public static BetterLinkMovementMethod linkifyHtml(TextView textView) {
        if (!(textView.getText() instanceof Spanned)) {
            textView.setText(Html.fromHtml(textView.getText().toString()));
        }
        BetterLinkMovementMethod method = new BetterLinkMovementMethod();
        textView.setMovementMethod(method);
        return method;
    }

    public BetterLinkMovementMethod setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        this.onLinkClickListener = onLinkClickListener;
        return this;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onLinkClickListener != null) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
                if (spans.length > 0 && spans[0] instanceof URLSpan
                        && onLinkClickListener.onClick(widget, ((URLSpan) spans[0]).getURL())) {
                    Selection.removeSelection(buffer);
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
