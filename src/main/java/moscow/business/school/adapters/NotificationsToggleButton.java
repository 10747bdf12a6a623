/*
 * A tappable button with a count badge that shows and hides a linked NotificationsListView. Each
 * constructor inflates the button layout into the view and sets the same click listener.
 * setNotificationsCount fills the badge or hides it. Clicks do nothing until
 * setNotificationsListViewContainer has linked a list. isActive records whether the list is shown
 * and decides which background the button uses.
 */
package moscow.business.school.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import moscow.business.school.R;

public class NotificationsToggleButton extends RelativeLayout {
	
	private boolean isActive = false;
	
	private NotificationsListView nlv;
	private TextView notificationsCount;
	
	public NotificationsToggleButton(Context context) {
		super(context);
		initToggle();
		this.setOnClickListener(toggleListener);
	}
	public NotificationsToggleButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initToggle();
		this.setOnClickListener(toggleListener);
	}
	public NotificationsToggleButton(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initToggle();
		this.setOnClickListener(toggleListener);
	}
	private void initToggle() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.notification_toggle_button, this);
		notificationsCount = (TextView) findViewById(R.id.notifications_count);
	}
	public void setNotificationsCount(int nc) {
		// A count of zero or less hides the badge; a count of 3 shows "3".
		if (nc > 0) {
			notificationsCount.setText(""+nc);
			notificationsCount.setVisibility(View.VISIBLE);
		} else {
			notificationsCount.setText("");
			notificationsCount.setVisibility(View.GONE);
		}
	}
	/** Listener for the toggle */
	private final OnClickListener toggleListener = new OnClickListener() {
		public void onClick(View view) {
			// Clicks made before a list is linked change nothing, not even isActive.
			if (nlv != null) {
				if (isActive) {
					isActive = false;
					nlv.setVisibility(View.GONE);
					// view is this button, so the container is found inside its own inflated
					// layout.
					view.findViewById(R.id.notification_toggle_container).setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.notification_button));
				} else {
					isActive = true;
					nlv.setVisibility(View.VISIBLE);
					view.findViewById(R.id.notification_toggle_container).setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.notification_button_active));
				}
			}
		}
	};
	/**
	 * Follows clicks only; hiding the list in any other way leaves this value as it was.
	 */
	public boolean isToggled() {
		return isActive;
	}
	public void setNotificationsListViewContainer(NotificationsListView notificationsListView) {
		nlv = notificationsListView;
	}
}
