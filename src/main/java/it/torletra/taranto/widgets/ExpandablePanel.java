package it.torletra.taranto.widgets;

import it.torletra.taranto.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * LinearLayout con una maniglia e un contenuto, figli indicati dagli attributi handle e content.
 * Toccare la maniglia apre o chiude il contenuto. Chiuso, il contenuto è alto al più
 * collapsedHeight (se 0 è nascosto). Se la maniglia viene tolta dal pannello il contenuto resta
 * aperto.
 */
public class ExpandablePanel extends LinearLayout {

	public interface OnExpandListener {
		void onExpand(View handle, View content);

		void onCollapse(View handle, View content);
	}

	private final int handleId, contentId, collapsedHeight;
	private View handle, content;
	private boolean expanded;
	private OnExpandListener listener;

	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel);
		handleId = a.getResourceId(R.styleable.ExpandablePanel_handle, 0);
		contentId = a.getResourceId(R.styleable.ExpandablePanel_content, 0);
		collapsedHeight = a.getDimensionPixelSize(R.styleable.ExpandablePanel_collapsedHeight, 0);
		a.recycle();
		if (handleId == 0 || contentId == 0)
			throw new IllegalArgumentException("ExpandablePanel needs the handle and content attributes");
	}

	public void setOnExpandListener(OnExpandListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(handleId);
		content = findViewById(contentId);
		if (handle == null || content == null)
			throw new IllegalArgumentException("ExpandablePanel: handle or content is not a child");
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(!expanded);
			}
		});
		setExpanded(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams lp = content != null ? content.getLayoutParams() : null;
		if (lp != null && !expanded && handle.getParent() != this) {
			// maniglia tolta dal pannello: il contenuto resta aperto
			expanded = true;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			content.setVisibility(VISIBLE);
		}
		if (lp == null || expanded || collapsedHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// chiuso: il contenuto tiene la sua altezza naturale fino a collapsedHeight
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (content.getMeasuredHeight() > collapsedHeight) {
			lp.height = collapsedHeight;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private void setExpanded(boolean expand) {
		expanded = expand;
		ViewGroup.LayoutParams lp = content.getLayoutParams();
		if (lp != null && expand)
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		content.setVisibility(expand || collapsedHeight > 0 ? VISIBLE : GONE);
		requestLayout();
		if (listener != null) {
			if (expand)
				listener.onExpand(handle, content);
			else
				listener.onCollapse(handle, content);
		}
	}
}
