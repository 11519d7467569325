/*
 * Keeps one shared, in-memory copy of the dashboard items for the selected navigation entry, along
 * with the selected item, per-entry expand flags, the list filter and the current adapter.
 * initList stores the context, picks the navigation entry and clears the list; loadList,
 * reloadList and search then rebuild it through updateListDashboard and call
 * updateDashboardModelSelected, which matches the selection against the new items and posts
 * UPDATE_PLAYER on the bus. The ordered list and the id map are always cleared and filled
 * together. getLastPlay and getDashboardModel read the stored context, so initList must run before
 * them.
 */
package app.view;

import android.content.Context;
import android.util.Log;

import api.messages.MessageEvent;
import api.model.GenericModel;
import api.utils.FunctionsUtils;

import app.adapter.DashboardDownloadAdapterRecycler;
import app.adapter.DashboardInboxAdapterRecycler;
import app.adapter.GenericModelBaseAdapterRecycler;
import app.dao.DashboardDAO;
import app.dao.NavigationDAO;
import app.dao.PropertiesDAO;
import app.model.DashboardModel;
import app.model.NavigationModel;
import app.model.NavigationType;
import app.model.PropertiesModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class DashboardController {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static DashboardController instance;
	/**
	 * Ordered copy used for display, counts and next/back moves; it is cleared and refilled in
	 * place, never replaced.
	 */
	private List<DashboardModel> listDashboardModel = new LinkedList<>();
	/**
	 * Maps item id to the same instances held in listDashboardModel, for lookup by id.
	 */
	private HashMap<Integer, DashboardModel> hashListDashboardModel = new LinkedHashMap<>();
	/**
	 * Expand flag per navigation id; a missing key means the entry was never set.
	 */
	private HashMap<Integer, Boolean> hashListExpand = new LinkedHashMap<>();
	private GenericModelBaseAdapterRecycler adapter;
	private NavigationModel navigationModelSelected;
	private DashboardModel dashboardModelSelected;
	/**
	 * Stays -1 until setCurrentDownloaded is called.
	 */
	private int currentDownloaded = -1;
	private Context context;
	private boolean isGrid;
	/**
	 * Passed to selectAllbyNavigation on every rebuild that is not a title search.
	 */
	private DashboardDAO.DashboardFilter dashboardFilter = DashboardDAO.DashboardFilter.TIMELINE;
	/**
	 * Remembered so reloadList repeats the mode of the last load or search.
	 */
	private boolean isMediaLocal;

	private DashboardController() {
	}

	public List<DashboardModel> getList() {
		return listDashboardModel;
	}

	public static DashboardController getInstance() {
		if (instance == null) {
			instance = new DashboardController();
		}
		return instance;
	}

	public boolean isExpand(int navigationId) {
		Boolean exp = hashListExpand.get(navigationId);
		return exp == null ? false : exp;
	}

	public boolean isExpandUnknow(int navigationId) {
		Boolean exp = hashListExpand.get(navigationId);
		// True only when no flag has been stored for this id, whatever its value would be.
		return exp == null ? true : false;
	}

	public void clearExpand() {
		hashListExpand.clear();
	}

	/**
	 * A missing entry counts as collapsed, so the first toggle sets it to true.
	 */
	public void changeExpand(int navigationId) {
		Boolean exp = hashListExpand.get(navigationId);
		if (exp == null) {
			hashListExpand.put(navigationId, true);
		} else if (!exp) {
			hashListExpand.put(navigationId, true);
		} else {
			hashListExpand.put(navigationId, false);
		}
	}

	public void setFilter(DashboardDAO.DashboardFilter dashboardFilter) {
		this.dashboardFilter = dashboardFilter;
	}

	public void initList(Context context, int navigationId) {
		this.context = context;
		navigationModelSelected = NavigationDAO.getInstance(context).select(navigationId);
		// An existing selection is kept; only when none exists is the last played item loaded.
		this.dashboardModelSelected = this.dashboardModelSelected == null ? getLastPlay() : this.dashboardModelSelected;
		listDashboardModel.clear();
		hashListDashboardModel.clear();
	}

	/**
	 * Follows the last-play property to its stored item id and loads that item; a missing
	 * property, id or item each give null.
	 */
	public DashboardModel getLastPlay() {
		PropertiesModel model = PropertiesDAO.getInstance(context).selectLastPlay();
		if (model == null) {
			return null;
		}
		Integer dashboardId = model.getInteger();
		if (dashboardId == null) {
			return null;
		}
		DashboardModel dashboardModel = (DashboardModel) DashboardDAO.getInstance(context).select(dashboardId);
		if (dashboardModel == null) {
			return null;
		}
		return dashboardModel;
	}

	public void loadList(Context context, int navigationId, boolean mediaLocal) {
		updateListDashboard(navigationId, null, context, mediaLocal);
		// Must run after the rebuild so the selection can be matched against the new id map.
		updateDashboardModelSelected();
	}

	public void reloadList(Context context) {
		// Reuses the navigation id and media-local mode from the previous load, so a load must
		// have run first.
		updateListDashboard(navigationModelSelected.getId(), null, context, isMediaLocal);
		updateDashboardModelSelected();
	}

	private void updateDashboardModelSelected() {
		// With no selection but a last-play record present, the first item becomes the selection.
		if (dashboardModelSelected == null && getLastPlay() != null) {
			if (listDashboardModel.size() > 0) {
				dashboardModelSelected = listDashboardModel.get(0);
			}
		}
		// update list position
		if (dashboardModelSelected != null) {
			if (hashListDashboardModel.containsKey(dashboardModelSelected.getId())) {
				// Replaces the selection with the instance from the new list that has the same id,
				// so it carries the freshly set subtitle and short title.
				dashboardModelSelected = hashListDashboardModel.get(dashboardModelSelected.getId());
			}
		}
		FunctionsUtils.notifyBus(MessageEvent.EventType.UPDATE_PLAYER);
	}

	private void updateListDashboard(int navigationId, String search, Context context, boolean mediaLocal) {
		this.isMediaLocal = mediaLocal;
		listDashboardModel.clear();
		hashListDashboardModel.clear();
		this.navigationModelSelected = NavigationDAO.getInstance(context).select(navigationId);
		// The title search is used only when a search string is given and media-local mode is off;
		// otherwise items are selected by navigation, current selection and filter.
		List<GenericModel> list = search != null && !mediaLocal//
				? DashboardDAO.getInstance(context).selectAllbyTitle(search)//
				: DashboardDAO.getInstance(context).selectAllbyNavigation(navigationModelSelected, context, dashboardModelSelected, dashboardFilter);
		// load list
		for (GenericModel genericModel : list) {
			DashboardModel dashboardModel = (DashboardModel) genericModel;
			String local = NavigationController.getNavigationModelTitle(dashboardModel.getIdNavigation());
			// The cached lookup returns this fallback when the id is not in its map, so the title
			// is read from the database.
			if (local.equals("Podcast")) {
				NavigationModel modelLocal = NavigationDAO.getInstance(context).select(dashboardModel.getIdNavigation());
				if (modelLocal != null) {
					local = modelLocal.getTitle();
				}
			}
			String title = dashboardModel.getTitle();
			// The subtitle is removed case-insensitively and quoted so its characters match
			// literally; for local "News" and title "NEWS: Daily" this gives ": Daily", then " -
			// Daily", trimmed below to "- Daily".
			title = title.replaceAll("(?i)" + Pattern.quote(local), "").replace("///", "-").replace("#", "").replace(":", " -").replace("MRG", "");
			dashboardModel.setSubtitle(local);
			dashboardModel.setTitleShort(title.trim());
			// In media-local mode only items flagged as local are kept.
			if (mediaLocal) {
				if (dashboardModel.isMediaLocal()) {
					listDashboardModel.add(dashboardModel);
					hashListDashboardModel.put(dashboardModel.getId(), dashboardModel);
				}
			} else {
				listDashboardModel.add(dashboardModel);
				hashListDashboardModel.put(dashboardModel.getId(), dashboardModel);
			}
		}
	}

	public NavigationModel getNavigationModelSelected() {
		return navigationModelSelected;
	}

	public DashboardModel getDashboardModelSelected() {
		return dashboardModelSelected;
	}

	public GenericModelBaseAdapterRecycler getAdapter() {
		return adapter;
	}

	public GenericModelBaseAdapterRecycler createAdapter(Context context) {
		// Download-group navigation gets the download adapter, anything else the inbox adapter;
		// both are handed this controller's list object.
		if (NavigationType.isGroupDownload(navigationModelSelected.getId())) {
			adapter = new DashboardDownloadAdapterRecycler(context, listDashboardModel, navigationModelSelected);
		} else {
			adapter = new DashboardInboxAdapterRecycler(context, listDashboardModel, navigationModelSelected);
		}
		return adapter;
	}

	public DashboardModel getLoadNext() {
		try {
			// If the move throws, for example with no selection, the trace is printed and the
			// previous selection is returned.
			dashboardModelSelected = getBackOrNext(false, dashboardModelSelected.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dashboardModelSelected;
	}

	public DashboardModel getLoadBack() {
		try {
			dashboardModelSelected = getBackOrNext(true, dashboardModelSelected.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dashboardModelSelected;
	}

	/**
	 * Scans for the item with currentId and returns its neighbour; when the id is missing or the
	 * neighbour is out of range, the first item is returned. With three items and current at index
	 * 2, next gives position 3, out of range, so index 0 comes back. An empty list throws, and the
	 * current selection is returned.
	 */
	public DashboardModel getBackOrNext(boolean back, int currentId) {
		try {
			Log.d(">>> getBackOrNext: " + this, "");
			for (int i = 0; i < listDashboardModel.size(); i++) {
				DashboardModel dashboardModel = listDashboardModel.get(i);
				if (dashboardModel.getId() == currentId) {
					Log.d(">>> Now: " + i, dashboardModel.getTitle());
					int position = back ? i - 1 : i + 1;
					if (position >= 0 && position < listDashboardModel.size()) {
						Log.d(">>> BackOrNext: " + position, listDashboardModel.get(position).getTitle());
						return listDashboardModel.get(position);
					}
				}
			}
			return listDashboardModel.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return dashboardModelSelected;
		}
	}

	/**
	 * Logs every item, marking the selected one and its previous and next neighbours.
	 */
	public void printList() {
		for (int i = 0; i < listDashboardModel.size(); i++) {
			DashboardModel dashboardModel = listDashboardModel.get(i);
			if (dashboardModel.getId() == dashboardModelSelected.getId()) {
				int position = i - 1;
				if (position >= 0 && position < listDashboardModel.size()) {
					Log.d(">>> Back: " + position, listDashboardModel.get(position).getTitle());
				}
				Log.d(">>> " + i, dashboardModel.getTitle() + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< ");
				position = i + 1;
				if (position >= 0 && position < listDashboardModel.size()) {
					Log.d(">>> Next: " + position, listDashboardModel.get(position).getTitle());
				}
			} else {
				Log.d(">>> " + i, dashboardModel.getTitle());
			}
		}
	}

	// *** GETS
	public DashboardModel getDashboardModel(int dashboardId) {
		// Items outside the current list are loaded from the database and given the title of their
		// navigation entry as subtitle.
		DashboardModel selectedDashboardModel = hashListDashboardModel.get(dashboardId);
		if (selectedDashboardModel == null) {
			selectedDashboardModel = (DashboardModel) DashboardDAO.getInstance(context).select(dashboardId);
			selectedDashboardModel.setSubtitle(NavigationDAO.getInstance(context).select(selectedDashboardModel.getIdNavigation()).getTitle());
		}
		return selectedDashboardModel;
	}

	public String getTitle() {
		return navigationModelSelected != null ? navigationModelSelected.getTitle() : "Podstore";
	}

	public void setDashboardModelSelected(int id) {
		this.dashboardModelSelected = getDashboardModel(id);
	}

	public boolean hasDashboardSelected() {
		return this.dashboardModelSelected != null;
	}

	public void search(String search) {
		// Forces media-local mode off so the title search is taken; a later reloadList therefore
		// also runs in non-local mode.
		updateListDashboard(navigationModelSelected.getId(), search, context, false);
		updateDashboardModelSelected();
	}

	public void setGrid(boolean isGrid) {
		this.isGrid = isGrid;

	}

	public boolean isGrid() {
		return isGrid;
	}

	public int getCount() {
		return listDashboardModel.size();
	}

	public int getCountNews() {
		int i = 0;
		// Counts over an array copy rather than the live list.
		DashboardModel[] dashboardModels = listDashboardModel.toArray(new DashboardModel[0]);
		for (DashboardModel dashboardModel : dashboardModels) {
			// Unchecked items count as new.
			if (!dashboardModel.isChecked()) {
				i += 1;
			}
		}
		return i;
	}

	public boolean isDownloadGroup() {
		// Depends on the adapter class chosen by the last createAdapter call; false before any.
		return adapter instanceof DashboardDownloadAdapterRecycler;
	}

	public void setCurrentDownloaded(int currentDownloaded) {
		this.currentDownloaded = currentDownloaded;
	}

	public int getCurrentDownloaded() {
		return currentDownloaded;
	}

	public int size() {
		return listDashboardModel.size();
	}

	public String getDashboardModelSelectedTitle() {
		return dashboardModelSelected == null ? "" : dashboardModelSelected.getTitle();

	}

	public DashboardModel getDashboardModelNext(int id) {
		// Unlike getLoadNext, this returns the neighbour without changing the selection.
		return getBackOrNext(false, id);
	}

	public DashboardModel getDashboardModelBack(int id) {
		return getBackOrNext(true, id);
	}

	/**
	 * Sets the flag directly instead of toggling it.
	 */
	public void changeExpand(int navigationId, boolean expand) {
		hashListExpand.put(navigationId, expand);
	}

}
