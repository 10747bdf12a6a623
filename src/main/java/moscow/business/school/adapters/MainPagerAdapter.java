package moscow.business.school.adapters;

import java.util.ArrayList;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter over a fixed list of already inflated banner views (the main screen's slider).
 * Each page object is the view itself.
 */
public class MainPagerAdapter extends PagerAdapter {
	private ArrayList<View> pages;

	public MainPagerAdapter(ArrayList<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		// A view has at most one parent, so destroyItem must remove a page before the pager can
		// add it again.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Page objects are the views themselves, so identity is enough.
		return view == object;
	}
}
