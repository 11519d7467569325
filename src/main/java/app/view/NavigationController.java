/*
 * Holds a static, process-wide list of navigation entries and an id map over it, each entry
 * carrying its item and new-item counts. initList fills the database from the bundled feed file
 * the first time the active property is false, marks it active, and then calls reloadList.
 * reloadList reads the entries allowed by the premium property and computes counts by entry kind.
 * Add and remove keep the list and map in step, and updateNavigation and updateNavigationAll
 * refresh counts and the inbox new-item total later.
 */
package app.view;

import android.content.Context;

import api.model.GenericModel;

import app.adapter.NavigationAdapter;
import app.dao.DashboardDAO;
import app.dao.NavigationDAO;
import app.dao.PropertiesDAO;
import app.model.NavigationModel;
import app.model.NavigationType;
import app.model.PropertiesModel;
import app.resource.ApplicationLoaderFeeds;
import app.resource.ApplicationLoaderFileFeeds;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class NavigationController {
	private static NavigationController instance;
	/**
	 * Lookup by id over the same instances as listNavigationModel; both are rebuilt together in
	 * reloadList.
	 */
	private static HashMap<Integer, NavigationModel> map = new HashMap<>();
	private static LinkedList<NavigationModel> listNavigationModel = new LinkedList<>();

	private NavigationController() {
	}

	public static NavigationController getInstance() {
		if (instance == null) {
			instance = new NavigationController();
		}
		return instance;
	}

	public static List<NavigationModel> getList() {
		return listNavigationModel;
	}

	public static void initList(Context context) {
		// *** load default
		ApplicationLoaderFeeds applicationLoaderFile = ApplicationLoaderFileFeeds.getInstance(context);
		// Seeding runs only while the active property is false; activeApp then sets it so later
		// starts skip straight to reloadList.
		if (!NavigationController.isActiveApp(context)) {
			// *** save in database from file
			saveListDefaultNavigationModel(context, applicationLoaderFile.getListNavigationAll());
			NavigationController.activeApp(context);
		}
		// *** reload list
		reloadList(context);
	}

	public static void reloadList(Context context) {
		PropertiesModel model = PropertiesDAO.getInstance(context).selectPremium();
		// The premium property value decides which entries selectAll returns.
		List<?> list = NavigationDAO.getInstance(context).selectAll(model.isValue());
		if (listNavigationModel == null) {
			listNavigationModel = new LinkedList<>();
		}
		listNavigationModel.clear();
		// Refills the existing list in place, so callers holding the result of getList see the new
		// contents.
		listNavigationModel.addAll(Arrays.asList(list.toArray(new NavigationModel[0])));
		map.clear();
		for (NavigationModel navigationModel : listNavigationModel) {
			// Inbox-group entries take the overall new count for both totals, playlists use the
			// by-code queries, and all others use per-id counts.
			if (NavigationType.isGroupInbox(navigationModel.getCode())) {
				int all = DashboardDAO.getInstance(context).selectNewsAll();
				navigationModel.setCountTotal(all);
				navigationModel.setNewsTotal(all);
			} else if (NavigationType.isPlaylist(navigationModel.getCode())) {
				int count = DashboardDAO.getInstance(context).selectCountByCode(navigationModel.getId());
				int news = DashboardDAO.getInstance(context).selectNewsByCode(navigationModel.getId());
				navigationModel.setCountTotal(count);
				navigationModel.setNewsTotal(news);
			} else {
				int count = DashboardDAO.getInstance(context).selectCount(navigationModel.getId());
				int news = DashboardDAO.getInstance(context).selectNews(navigationModel.getId());
				navigationModel.setCountTotal(count);
				navigationModel.setNewsTotal(news);
			}
			// The map is rebuilt from scratch, so entries no longer returned by the database drop
			// out of lookups.
			map.put(navigationModel.getId(), navigationModel);
		}
	}

	public static void saveListDefaultDashboardModel(Context context, List<GenericModel> listNavigationModel) {
		for (GenericModel genericModel : listNavigationModel) {
			NavigationDAO.getInstance(context).insert(genericModel);
		}
	}

	public static NavigationModel getNavigationModel(int id) {
		return map.get(id);
	}

	/**
	 * Returns the fallback "Podcast" for uncached ids; DashboardController checks for this text to
	 * read the title from the database.
	 */
	public static String getNavigationModelTitle(int id) {
		NavigationModel model = map.get(id);
		if (model == null) {
			return "Podcast";
		}
		return model.getTitle();
	}

	private static void saveListDefaultNavigationModel(Context context, List<GenericModel> listNavigationModel) {
		for (GenericModel genericModel : listNavigationModel) {

			NavigationDAO.getInstance(context).insert(genericModel);
		}

	}

	private static void activeApp(Context context) {
		PropertiesModel model = PropertiesDAO.getInstance(context).selectActive();
		if (!model.isValue()) {
			// The value is stored as the text form of Boolean.TRUE.
			model.setValue(Boolean.TRUE.toString());
			PropertiesDAO.getInstance(context).update(model);
		}
	}

	public static boolean isActiveApp(Context context) {
		PropertiesModel model = PropertiesDAO.getInstance(context).selectActive();
		return model.isValue();
	}

	public static void removeNavigationModel(NavigationModel navigationModel) {
		// Looks up the cached instance by id, so it is removed even when the argument is another
		// object with the same id.
		NavigationModel selected = map.get(navigationModel.getId());
		if (selected != null) {
			listNavigationModel.remove(selected);
			map.remove(selected.getId());
		}
	}

	public static void removeNavigationModel(int idNavigation) {
		NavigationModel selected = map.get(idNavigation);
		if (selected != null) {
			listNavigationModel.remove(selected);
			map.remove(selected.getId());
		}
	}

	public static List<NavigationModel> getListAllFavorite() {
		LinkedList<NavigationModel> list = new LinkedList<>();
		for (NavigationModel navigationModel : listNavigationModel) {
			if (navigationModel.isFavorite()) {
				list.add(navigationModel);
			}
		}
		return list;
	}

	public static void addNavigationModel(NavigationModel model) {
		// Entries whose id is already cached are ignored, so add has no effect on duplicates.
		if (!map.containsKey(model.getId())) {
			map.put(model.getId(), model);
			listNavigationModel.add(model);
		}
	}

	public HashMap<String, NavigationModel> getMapFeed() {
		HashMap<String, NavigationModel> map = new HashMap<>();
		for (NavigationModel model : listNavigationModel) {
			if (NavigationType.isPodcast(model.getId())) {
				if (model.getUrl() != null) {
					// Keys are lower-cased and trimmed so matching ignores case and surrounding
					// spaces; a later entry with the same URL replaces the earlier one.
					map.put(model.getUrl().toLowerCase().trim(), model);
				}
			}
		}
		return map;
	}

	public NavigationModel updateNavigation(Context context, int idNavigation) {
		NavigationModel navigationModel = NavigationController.getNavigationModel(idNavigation);
		// Ids not in the cache give null without any database query.
		if (navigationModel == null) {
			return null;
		}
		int newsTotal = DashboardDAO.getInstance(context).selectNews(idNavigation);
		int countTotal = DashboardDAO.getInstance(context).selectCount(idNavigation);
		navigationModel.setNewsTotal(newsTotal);
		navigationModel.setCountTotal(countTotal);
		int all = DashboardDAO.getInstance(context).selectNewsAll();
		NavigationModel inbox = NavigationController.getNavigationModel(NavigationType.INBOX.code);
		// The inbox new total is refreshed together with the single entry.
		inbox.setNewsTotal(all);
		return navigationModel;
	}

	/**
	 * Returns true if any entry's new or total count changed; the inbox update at the end does not
	 * affect the result.
	 */
	public boolean updateNavigationAll(Context context) {
		boolean changed = false;
		for (NavigationModel navigationModel : NavigationController.getList()) {
			int newsTotal = DashboardDAO.getInstance(context).selectNews(navigationModel.getId());
			int countTotal = DashboardDAO.getInstance(context).selectCount(navigationModel.getId());
			if (navigationModel.getNewsTotal() != newsTotal) {
				navigationModel.setNewsTotal(newsTotal);
				changed = true;
			}
			if (navigationModel.getCountTotal() != countTotal) {
				navigationModel.setCountTotal(countTotal);
				changed = true;
			}
		}
		int all = DashboardDAO.getInstance(context).selectNewsAll();
		NavigationModel inbox = NavigationController.getNavigationModel(NavigationType.INBOX.code);
		inbox.setNewsTotal(all);

		return changed;
	}

	public static NavigationAdapter createAdapter(Context context) {
		// The adapter is handed the static list object itself.
		return new NavigationAdapter(context, getList());
	}

}
