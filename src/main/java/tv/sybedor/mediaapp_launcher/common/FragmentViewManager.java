/*
 * A process-wide singleton that keeps a stack of IFragmentView screens; the top one is resumed and
 * receives key-up events. add pauses the current top and pushes the new view, and hideAndAdd also
 * pauses and hides every view already on the stack. remove pops back to the previous view, and the
 * bottom view acts as a root that remove never pops. A push is refused when either tag is null or
 * the new tag equals the top's tag, so one screen cannot be stacked twice in a row.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.view.KeyEvent;

import java.util.Stack;

public class FragmentViewManager {
	private static FragmentViewManager manager;
	private final Stack<IFragmentView> viewStack = new Stack<>();

	public static synchronized FragmentViewManager getInstance() {
		if (manager == null) {
			manager = new FragmentViewManager();
		}
		return manager;
	}

	private FragmentViewManager() {
	}

	public void resume() {
		if (viewStack.isEmpty()) return;
		IFragmentView topView = viewStack.peek();
		topView.resume();
	}

	public void pause() {
		if (viewStack.isEmpty()) return;
		IFragmentView topView = viewStack.peek();
		topView.pause();
	}

	public boolean isItTop(String tag) {
		if (viewStack.empty() || (tag == null)) return false;
		return tag.equals(viewStack.peek().getTag());
	}

	public void toRoot() {
		while (viewStack.size() > 1) remove();
	}

	public void add(IFragmentView view) {
		if (viewStack.empty()) {
			viewStack.push(view);
			view.show();
			view.resume();
			return;
		}

		IFragmentView topView = viewStack.peek();
		final String topViewTag = topView.getTag();
		final String thisViewTag = view.getTag();
		if ((topViewTag == null) || (thisViewTag == null)) return;
		if (topViewTag.equals(thisViewTag)) return;

		topView.pause();
		viewStack.push(view);
		view.show();
		view.resume();
	}

	public void hideAndAdd(IFragmentView view) {
		if (viewStack.empty()) {
			viewStack.push(view);
			view.show();
			view.resume();
			return;
		}

		final String topViewTag = viewStack.peek().getTag();
		final String thisViewTag = view.getTag();
		if ((topViewTag == null) || (thisViewTag == null)) return;
		if (topViewTag.equals(thisViewTag)) return;

		for (IFragmentView fragmentView: viewStack) {
			fragmentView.pause();
			fragmentView.hide();
		}
		viewStack.push(view);
		view.show();
		view.resume();
	}

	public void remove() {
		if (viewStack.empty() || (viewStack.size() == 1)) return;

		IFragmentView view = viewStack.pop();
		view.pause();
		view.hide();
		// The stack had at least two views before the pop, so a view remains. show is called
		// because hideAndAdd may have hidden it.
		if (!viewStack.empty()) {
			IFragmentView topView = viewStack.peek();
			topView.show();
			topView.resume();
		}
	}

	public void clear() {
		toRoot();
		// toRoot first pops, pauses and hides every view above the root through remove. The root
		// itself is then dropped without pause or hide.
		viewStack.clear();
	}

	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		if (viewStack.empty()) return false;
		return viewStack.peek().processKeyUp(keyCode);
	}

	@Override
	public String toString() {
		if (viewStack.isEmpty()) return "it is empty";
		StringBuilder builder = new StringBuilder();
		for (IFragmentView fragmentView: viewStack) {
			builder.append("tag: ").append(fragmentView.getTag()).append(", ");
		}
		return builder.toString();
	}
}
