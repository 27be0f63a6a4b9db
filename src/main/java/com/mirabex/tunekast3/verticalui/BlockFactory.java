/*
 * Builds the main screen's vertical list from a PageMaster. Each page item's layout-content name
 * is mapped to a content type, and one BlockItemController is created lazily per type. The block
 * data from those controllers is collected, and its lines are flattened into a
 * MainScreenRecyclerAdapter. Block data is then preloaded on a fixed pool of three threads, while
 * a polling task posts a finishing runnable to the handler once a shared counter of outstanding
 * loads reaches zero. Adapter refresh requests pass through a synchronized flag pair so they can
 * be held back and replayed. Static helpers pack a line's view-type id into one int.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;

public class BlockFactory {
	
	/**
	 * Size of the preload pool. The waiting task is queued after every load task, so it starts
	 * only once all loads have been taken by a thread, and then occupies one of these threads
	 * while it polls.
	 */
	private static final int MAX_LOAD_CONTENT_THREADS   = 3;
	/**
	 * Milliseconds the waiting task in startLoadContent sleeps between checks of the load counter.
	 */
	private static final int WAIT_LOAD_COMPLETE_DELAY   = 200;
	
	private MainScreenRecyclerAdapter adapter;
	
	/**
	 * Line type codes fill the low byte of a local id built by getLocalId, so they must stay in
	 * 0..255.
	 */
	public static class LineTypes {
		public static final int TYPE_CURRENT_MASTER = 0;
		public static final int TYPE_PLAYLIST_CELL  = 1;
		public static final int TYPE_COMMON_TITLE   = 2;
		public static final int TYPE_COMMON_MORE    = 3;
		public static final int TYPE_AD_CELL        = 4;
		public static final int TYPE_RSS_CELL       = 5;
		public static final int TYPE_TEXT_RSS_CELL  = 6;
		public static final int TYPE_RSS_TEXT_IMAGE_CELL  = 7;
        public static final int TYPE_FAKE = 8;
        public static final int TYPE_WEBVIEW_CELL = 10;
        public static final int TYPE_ERROR_FAKE   = 9;
        public static final int TYPE_CAROUSEL_CELL = 11;
        public static final int TYPE_PODCAST_SEARCH_CELL = 12;
        public static final int TYPE_SHARE_WITH_TWITTER = 13;
        public static final int TYPE_SHARE_WITH_FACEBOOK = 14;

        public static final int TYPE_TESTING_BLOCK = 15;

        /**
         * Values with no matching branch give "unknown".
         */
        public static String name(int type) {
			String name = "unknown";
			if (type == TYPE_CURRENT_MASTER) {
				name = "current_master";
			} else if (type == TYPE_PLAYLIST_CELL) {
				name = "playlist_cell";
			} else if (type == TYPE_COMMON_TITLE) {
				name = "common_title";
			} else if (type == TYPE_COMMON_MORE) {
				name = "common_more";
			} else if (type == TYPE_AD_CELL) {
				name = "ad_cell";
			} else if (type == TYPE_RSS_CELL) {
				name = "rss_cell";
			} else if (type == TYPE_TEXT_RSS_CELL) {
				name = "text_rss_cell";
			} else if (type == TYPE_RSS_TEXT_IMAGE_CELL) {
				name = "rss_text_image_cell";
			} else if (type == TYPE_FAKE) {
                name = "fake";
			} else if (type == TYPE_WEBVIEW_CELL) {
                name = "webview_cell";
			} else if (type == TYPE_CAROUSEL_CELL) {
                name = "carousel_cell";
            } else if (type == TYPE_PODCAST_SEARCH_CELL) {
                name = "podcast_search_cell";
            } else if (type == TYPE_SHARE_WITH_TWITTER) {
                name = "twitter_share";
            } else if (type == TYPE_SHARE_WITH_FACEBOOK) {
                name = "facebook_share";
            } else  if (type == TYPE_TESTING_BLOCK) {
				name = "test_cell";
			} else if (type == TYPE_ERROR_FAKE) {
				name = "error_fake";
			}
			return name;
		}
	}
	
	/**
	 * Content type codes go into bits 8-15 of a local id, so they must stay in 0..255. The NAME_
	 * strings are the keys of controllerTypesByName and are lowercase because every lookup
	 * lowercases its input first.
	 */
	public static class BlockContentTypes {
		public static final int UNDEFINED = 0;
		public static final int CURRENT_PLAYING = 1;
		public static final int MAIN_PLAYLIST = 2;
		public static final int PODCAST = 3;
		public static final int AD = 4;
		public static final int RSS = 5;
		public static final int RSS_TEXT = 6;
		public static final int WHATS_PLAYING = 7;
        public static final int WEB_VIEW = 8;
        public static final int WEB_CONTENT = 9;
        public static final int UNKNOWN = 10;
        public static final int TESTING = 11;
        public static final int RSS_WEATHER = 12;
        public static final int RSS_TRAFFIC = 13;
        public static final int RSS_TEXT_IMAGE = 14;
        public static final int CAROUSEL = 17;
        public static final int FAKE = 18;


        public static final int EXTERNAL = 15;
        public static final int MEDIA = 16;
        public static final String NAME_CURRENT_PLAYING = "current_playing".toLowerCase();
		public static final String NAME_MAIN_PLAYLIST = "main_scrn_playlist".toLowerCase();
		public static final String NAME_PODCAST = "podcast".toLowerCase();
		public static final String NAME_AD = "ad".toLowerCase();
		public static final String NAME_RSS = "rss".toLowerCase();
        public static final String NAME_RSS_WEATHER = "weather_rss".toLowerCase();
        public static final String NAME_RSS_TRAFFIC = "traffic_rss".toLowerCase();
        public static final String NAME_RSS_TEXT = "rss_text".toLowerCase();
		public static final String NAME_RSS_TEXT_IMAGE = "rss_text_image".toLowerCase();
        public static final String NAME_RSS_IMAGE_TEXT = "rss_image_text".toLowerCase();
        public static final String NAME_EXTERNAL = "external".toLowerCase();
        public static final String NAME_MEDIA = "media".toLowerCase();

        public static final String NAME_WHATS_PLAYING = "whats_playing".toLowerCase();
		public static final String NAME_WEB_VIEW = "webview".toLowerCase();
        public static final String NAME_CAROUSEL = "carousel".toLowerCase();
        public static final String NAME_TESTING = "testing".toLowerCase();
    }
	
	public static class LayoutContentTypes {
		public static final int TYPE_UNDEFINED = 0;
		public static final int TYPE_FACEBOOK  = 10;
		public static final int TYPE_TWITTER   = 20;
		public static final int TYPE_INSTAGRAM = 30;
		public static final int TYPE_PINTEREST = 40;
        public static final int TYPE_YOUTUBE   = 50;
        public static final int TYPE_NEWS      = 60;
        public static final int TYPE_LOCAL_NEWS = 70;

        /**
         * The input is lowercased before matching, so matching ignores case. Strings outside the
         * listed cases give TYPE_UNDEFINED, and the argument must not be null.
         */
        public static int fromString(String layoutContent) {
			String lower = layoutContent.toLowerCase();
			int type = TYPE_UNDEFINED;
			switch(lower) {
				case "facebook": {
					type = TYPE_FACEBOOK; break;
				}
				case "twitter": {
					type = TYPE_TWITTER; break;
				}
				case "instagram": {
					type = TYPE_INSTAGRAM; break;
				}
				case "pinterest": {
					type = TYPE_PINTEREST; break;
				}
                case "youtube": {
                    type = TYPE_YOUTUBE; break;
                }
                case "news": {
                    type = TYPE_NEWS; break;
                }
                case "local_news": {
                    type = TYPE_LOCAL_NEWS; break;
                }
			}
			return type;
		}
	}

	@Inject
	private TestingHelper testingHelper;
	
	@Inject
	private UiCalculations uiCalculations;
	
	/**
	 * Content type to controller class, filled by registerBlockType; a later registration for the
	 * same type replaces the class.
	 */
	private HashMap<Integer, Class> controllerClassesByType = new HashMap<Integer, Class>();
	/**
	 * Lowercase layout-content name to content type; several names may share one type.
	 */
	private HashMap<String,  Integer> controllerTypesByName = new HashMap<String, Integer>();
	/**
	 * Cache holding one controller instance per content type, shared by every page item of that
	 * type.
	 */
	private HashMap<Integer, BlockItemController> blockControllersByType = new HashMap<Integer, BlockItemController>();
	
	/**
	 * Starts at 0, so the first id handed out by getNextBlockDataId is 1.
	 */
	protected AtomicInteger blockDataCounter = new AtomicInteger();
	
	@Inject
	private VerticalUiController verticalUiController;
	
	@Inject
	private ParserFactory parserFactory;
	
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	
	@Inject
	private AdSyncController adSyncController;
	
	@Inject
	private AdBannerRequestController requestController;
	
	private LinearLayoutManager linearLayoutManager;

	/**
	 * Replaced on each startLoadContent call and set to null when a load finishes or is stopped.
	 */
	private ExecutorService threadPool;
	private HandlerWrapper handler;
	private MainActivity context;
	private LayoutInflater inflater;

    /**
     * Both flags are read and written only inside synchronized(this). The first holds back
     * refreshes; the second records that one was held back so enableNotifyDataSetChanged can
     * replay it.
     */
    private boolean notifyDataSetChangedDisabled = false;
    private boolean needCallNotifyDataSetChanged = false;
	
	public BlockFactory(MainActivity context, HandlerWrapper handler) {
		this.handler = handler;
		this.context = context;
		RoboGuice.injectMembers(context, this);
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fillBlockTypes();
	}
	
	public int getNextBlockDataId() {
		return blockDataCounter.incrementAndGet();
	}
	
	/**
	 * Empty or null names give UNDEFINED, and unregistered names give UNKNOWN. For example, "RSS"
	 * is lowercased to "rss" and found as RSS (5).
	 */
	public int getContentBlockTypeByName(String name) {
		int contentType = BlockContentTypes.UNDEFINED;
		if (TextUtils.isEmpty(name)) {
			contentType = BlockContentTypes.UNDEFINED;
		} else {
			name = name.toLowerCase();
			Integer type = controllerTypesByName.get(name);
			if (type != null) {
				contentType = type;
			} else {
				contentType = BlockContentTypes.UNKNOWN;
			}
		}
		return contentType;
	}

    /**
     * Posted through the handler so notifyDataSetChanged runs on the handler's thread. The null
     * check covers a post made before createAdapterFromPageMaster has built an adapter.
     */
    private Runnable postNotify = new Runnable() {
		public void run() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

    /**
     * Refers to the same counter object the latest waiting task polls, so setting it to zero in
     * stopLoadData lets that task post its finish runnable on its next check.
     */
    private AtomicInteger loadingContentCounter = new AtomicInteger();

    public Context getContext() {
		return context;
	}
	
	public void registerBlockType(Integer type, Class controllerClass) {
		controllerClassesByType.put(type, controllerClass);
	}

	public HandlerWrapper getHandler() {
		return handler;
	}

	/**
	 * Returns the cached controller if one exists. Otherwise it instantiates the registered class
	 * through its no-argument constructor, initializes it with this factory and the type, and
	 * caches it. An unregistered type or a failed creation returns null, and a failure is not
	 * cached, so the next call tries again.
	 */
	public BlockItemController getOrCreateBlockControllerForType(int type) {
		BlockItemController controller = blockControllersByType.get(type);
		if (controller == null) {
			Class controllerClass = controllerClassesByType.get(type);
			if (controllerClass != null) {
				try {
					controller = (BlockItemController) controllerClass.newInstance();
					controller.initialize(this, type);
					blockControllersByType.put(type, controller);
				} catch (Exception e) {
					LogFactory.get().e(BlockFactory.class, "Fail to create block controller for type : " + type, e);
				}
			}
		}
		return controller;
	}

	/**
	 * Lowercases the name and resolves it through controllerTypesByName; empty or unknown names
	 * return null.
	 */
	public BlockItemController getOrCreateBlockControllerForType(String layoutContent) {
        if (!TextUtils.isEmpty(layoutContent)) {
            layoutContent = layoutContent.toLowerCase();
            Integer contType = controllerTypesByName.get(layoutContent);
            if (contType != null) {
                return getOrCreateBlockControllerForType(contType);
            }
        }
		return null;
	}


	/**
	 * Page items whose name resolves to no controller are skipped silently, while a controller
	 * returning null block data is logged. The fake block is appended last, and lines are
	 * concatenated in block order, so adapter positions follow the page item order. The adapter is
	 * replaced on every call, and the finish runnable reads the adapter field when it runs.
	 */
	public void createAdapterFromPageMaster(PageMaster pageMaster) {
		ArrayList<VereticalUiBlockData> blocks = new ArrayList<>();

        VerticalUiLine line = createErrorLine();
		//Create block for each pageMaster layout
		ArrayList<PageMasterItem> pageItems = pageMaster.getPageItems();
		for (PageMasterItem pageItem : pageItems) {
			String layoutContent = pageItem.getLayoutContent();

			BlockItemController controller = getOrCreateBlockControllerForType(layoutContent);
			if (controller != null) {
				// Called once per page item, so a controller shared by several items receives this
				// call for each of them.
				controller.registerActivityListener(verticalUiController);
				VereticalUiBlockData blockData = controller.createBlockData(pageItem);
				if (blockData != null) {
					blocks.add(blockData);
				} else {
					LogFactory.get().e(BlockFactory.class, "fail to create block for type = " + layoutContent);
				}
			}
		}

        // The cast holds because FAKE is registered to FakeBlockController in fillBlockTypes; FAKE
        // has no name, so it is reachable only by type.
        FakeBlockController fakeBlockController = (FakeBlockController) getOrCreateBlockControllerForType(BlockContentTypes.FAKE);
        if (fakeBlockController != null) {
            fakeBlockController.setPageMaster(pageMaster);
            VereticalUiBlockData data = fakeBlockController.createBlockData(null);
            blocks.add(data);
		}

		ArrayList<VerticalUiLine> lines = new ArrayList<>();
		for (VereticalUiBlockData block : blocks) {
			ArrayList<VerticalUiLine> blockLines = block.getLines();
			lines.addAll(blockLines);
		}
		
		//create new adapter for RecyclerView with blocks
		adapter = new MainScreenRecyclerAdapter(context, lines, this);
        adapter.setErrorFakeBlockLine(line);

        startLoadContent(blocks, new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
		System.gc();
	}

	public MainScreenRecyclerAdapter getAdapter() {
		return adapter;
	}

	/**
	 * The type packs text hidden, items count 1, item type UNKNOWN (10) and line type ERROR_FAKE
	 * (9): 65536 + 2560 + 9 = 68105.
	 */
	private VerticalUiLine createErrorLine() {
	    VerticalUiLine errorFake = new VerticalUiLine();
        errorFake.setDataIndex(0);
        errorFake.setData(null);
        errorFake.setLineStyle(1);
        errorFake.setBlockStart(true);
        errorFake.setType(BlockFactory.getLocalId(false,
                1,
                BlockContentTypes.UNKNOWN,
                BlockFactory.LineTypes.TYPE_ERROR_FAKE));

        errorFake.setController(null);
        errorFake.setLineHeight(0);
        errorFake.setViewHolder(null);
        errorFake.setId(0);
        return errorFake;
    }

	/**
	 * shutdown lets already submitted tasks run. Zeroing the counter makes a running or queued
	 * waiting task post its finish runnable instead of polling on.
	 */
	public void stopLoadData() {
		if (threadPool != null) {
			threadPool.shutdown();
			threadPool = null;
		}
		loadingContentCounter.set(0);
	}
	
	public UiCalculations getUiCalculations() {
		return uiCalculations;
	}

    public void disableNotifyDataSetChanged() {
        synchronized(this) {
            notifyDataSetChangedDisabled = true;
        }
    }

    /**
     * The pending flag is checked while still holding the lock, and notifyAdapterDataChanged takes
     * the same lock again, which Java monitors allow.
     */
    public void enableNotifyDataSetChanged() {
        synchronized(this) {
            notifyDataSetChangedDisabled = false;
            if (needCallNotifyDataSetChanged) {
                notifyAdapterDataChanged();
            }
        }
    }

    /**
     * Posts postNotify instead of calling the adapter directly, so load threads can call this and
     * the refresh still runs on the handler's thread. When disabled, only the pending flag is set.
     */
    public void notifyAdapterDataChanged() {
        synchronized(this) {
            if (!notifyDataSetChangedDisabled) {
                handler.post(postNotify);
                needCallNotifyDataSetChanged = false;
            } else {
                needCallNotifyDataSetChanged = true;
            }
        }
    }

    /**
     * Unlike notifyAdapterDataChanged, this calls the adapter on the caller's thread. When
     * refreshes are disabled, the range is not kept; a full refresh is marked pending instead.
     * With no adapter, nothing is recorded.
     */
    public void notifyItemRangeChanged(int positionStart, int itemCount) {
        synchronized(this) {
            if (adapter != null) {
                if (!notifyDataSetChangedDisabled) {
                    adapter.notifyItemRangeChanged(positionStart, itemCount);
                    needCallNotifyDataSetChanged = false;
                } else {
                    needCallNotifyDataSetChanged = true;
                }
            }
        }
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
		return mirabexHttpUtils;
	}
	
	public MainActivity getMainActivity() {
		return context;
	}
	
	public LayoutInflater getInflater() {
		return inflater;
	}
	
	/**
	 * Returns the activity's controller, not the injected verticalUiController field.
	 */
	public VerticalUiController verticalUi() {
		return context.getVerticalUiController();
	}
	
	public ParserFactory getParserFacory() {
		return parserFactory;
	}
	
	public AdSyncController getAdSyncController() {
		return adSyncController;
	}
	
	public AdBannerRequestController getRequestController() {
		return requestController;
	}
	
	public LinearLayoutManager getLayoutManager() {
		return linearLayoutManager;
	}
	
	public void setLayoutManager(LinearLayoutManager linearLayoutManager) {
		this.linearLayoutManager = linearLayoutManager;
	}
	
	/**
	 * Counts page items whose controller is a CarouselBlockController; only the "carousel" name
	 * maps to that class. As a side effect, it creates and caches controllers for every resolvable
	 * name.
	 */
	public int findAllCarousels(PageMaster pageMaster) {
		int carouselsCount = 0;
		ArrayList<PageMasterItem> pageItems = pageMaster.getPageItems();
		for (PageMasterItem pageItem : pageItems) {
			String layoutContent = pageItem.getLayoutContent();
			BlockItemController controller = getOrCreateBlockControllerForType(layoutContent); 
			if (controller instanceof CarouselBlockController) {
				carouselsCount++;
			}
		}
		return carouselsCount;
	}
	
	/**
	 * Shuts down the previous pool, which stops it accepting work but does not cancel running
	 * tasks, then starts a fresh one. The counter begins at the block count, and each
	 * LoadContentRunnable decrements it once; for example, three blocks start it at 3, and the
	 * third finished load brings it to 0. An empty list starts at 0, so the waiting task posts on
	 * its first check.
	 */
	public void startLoadContent(ArrayList<VereticalUiBlockData> datas, final Runnable onFinishRunnable) {
		if (threadPool != null) {
			threadPool.shutdown();
		}
		threadPool = Executors.newFixedThreadPool(MAX_LOAD_CONTENT_THREADS);
		final AtomicInteger counter = new AtomicInteger(datas.size());
		loadingContentCounter = counter;
		for (int i = 0; i < datas.size(); i++) {
			threadPool.submit(new LoadContentRunnable(datas.get(i), counter));
		}
		//Wait finish load data. and then send fully created ui to main thread.
		if (onFinishRunnable != null) {
			threadPool.submit(new Runnable() {
				public void run() {
					boolean complete = false;
					while (!complete) {
						// Uses <= rather than == because stopLoadData may zero the counter while
						// loads still decrement it below zero.
						if (counter.get() <= 0) {
							complete = true;
							handler.post(onFinishRunnable);
							// Shuts down and clears whatever pool the field refers to when the
							// check passes.
							if (threadPool != null) {
								threadPool.shutdown();
								threadPool = null;
							}
						} else {
							try {
								Thread.sleep(WAIT_LOAD_COMPLETE_DELAY);
							} catch (InterruptedException e) {
								LogFactory.get().w(BlockFactory.class, "Load data was interrupted.", e);
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Preloads one block's data on a pool thread. It always decrements the counter of its load, even
	 * when preloadData throws, so the waiting task in startLoadContent does not poll forever.
	 */
	private class LoadContentRunnable implements Runnable {
		
		private VereticalUiBlockData data;
		private AtomicInteger counter;

		public LoadContentRunnable(VereticalUiBlockData data, AtomicInteger counter) {
			this.data = data;
			this.counter = counter;
		}

		public void run() {
			try {
                // Each block is preloaded by the controller held in its own block data.
                data.controller.preloadData(data);
			} catch (Exception e) {
				LogFactory.get().e(BlockFactory.class, "Preload Content error", e);
			} finally {
				// Lets the waiting task in startLoadContent see that this block is done
				counter.decrementAndGet();
			}
		}
	}

	/**
	 * Clears every cached controller but leaves them in the cache, so later lookups return the
	 * same cleared instances.
	 */
	public void dispose() {
		Collection<BlockItemController> controllers = blockControllersByType.values();
		for (BlockItemController controller : controllers) {
			controller.clear();
		}
		if (threadPool != null) {
			threadPool.shutdown();
			threadPool = null;
		}
	}
	
	/**
	 * Two names map to RSS_TEXT_IMAGE, and "webview" maps to WEB_CONTENT. UNDEFINED, UNKNOWN and
	 * WEB_VIEW have no class, so they never yield a controller.
	 */
	private void fillBlockTypes() {
		controllerTypesByName.put(BlockContentTypes.NAME_CURRENT_PLAYING, BlockContentTypes.CURRENT_PLAYING);
		controllerTypesByName.put(BlockContentTypes.NAME_MAIN_PLAYLIST, BlockContentTypes.MAIN_PLAYLIST);
		controllerTypesByName.put(BlockContentTypes.NAME_PODCAST, BlockContentTypes.PODCAST);
		controllerTypesByName.put(BlockContentTypes.NAME_AD, BlockContentTypes.AD);
		controllerTypesByName.put(BlockContentTypes.NAME_RSS, BlockContentTypes.RSS);
        controllerTypesByName.put(BlockContentTypes.NAME_RSS_WEATHER, BlockContentTypes.RSS_WEATHER);
        controllerTypesByName.put(BlockContentTypes.NAME_RSS_TRAFFIC, BlockContentTypes.RSS_TRAFFIC);
		controllerTypesByName.put(BlockContentTypes.NAME_RSS_TEXT, BlockContentTypes.RSS_TEXT);
		controllerTypesByName.put(BlockContentTypes.NAME_RSS_TEXT_IMAGE, BlockContentTypes.RSS_TEXT_IMAGE);
		controllerTypesByName.put(BlockContentTypes.NAME_RSS_IMAGE_TEXT, BlockContentTypes.RSS_TEXT_IMAGE);
        controllerTypesByName.put(BlockContentTypes.NAME_EXTERNAL, BlockContentTypes.EXTERNAL);
        controllerTypesByName.put(BlockContentTypes.NAME_MEDIA, BlockContentTypes.MEDIA);
        controllerTypesByName.put(BlockContentTypes.NAME_WHATS_PLAYING, BlockContentTypes.WHATS_PLAYING);
        controllerTypesByName.put(BlockContentTypes.NAME_WEB_VIEW, BlockContentTypes.WEB_CONTENT);
        controllerTypesByName.put(BlockContentTypes.NAME_CAROUSEL, BlockContentTypes.CAROUSEL);
        controllerTypesByName.put(BlockContentTypes.NAME_TESTING, BlockContentTypes.TESTING);

		registerBlockType(BlockContentTypes.CURRENT_PLAYING, CurrentPlayingBlockController.class);
		registerBlockType(BlockContentTypes.MAIN_PLAYLIST, PlaylistBlockController.class);
		registerBlockType(BlockContentTypes.PODCAST, PodcastBlockController.class);
		registerBlockType(BlockContentTypes.AD, AdBlockController.class);
		registerBlockType(BlockContentTypes.RSS, RssBlockController.class);
        // RSS, weather and traffic share one class, but the cache is keyed by type, so each of
        // these types gets its own controller instance.
        registerBlockType(BlockContentTypes.RSS_WEATHER, RssBlockController.class);
        registerBlockType(BlockContentTypes.RSS_TRAFFIC, RssBlockController.class);
        registerBlockType(BlockContentTypes.EXTERNAL, WebViewBlockController.class);
        registerBlockType(BlockContentTypes.MEDIA, WebViewBlockController.class);

        registerBlockType(BlockContentTypes.RSS_TEXT, TextRssBlockController.class);
		registerBlockType(BlockContentTypes.RSS_TEXT_IMAGE, RssTextImageBlockController.class);
		// WHATS_PLAYING reuses the playlist controller class under its own type id.
		registerBlockType(BlockContentTypes.WHATS_PLAYING, PlaylistBlockController.class);
        registerBlockType(BlockContentTypes.WEB_CONTENT, WebViewBlockController.class);
        registerBlockType(BlockContentTypes.CAROUSEL, CarouselBlockController.class);

        registerBlockType(BlockContentTypes.FAKE, FakeBlockController.class);

		try {
			// The TESTING name is always registered, but its class only if TestingBlock exists in
			// the same package. Otherwise "testing" resolves to a type with no class, and such
			// page items are skipped.
			Class testingClass = Class.forName(VerticalUiLine.class.getPackage().getName() + ".TestingBlock");
			if (testingClass != null) {
				registerBlockType(BlockContentTypes.TESTING, testingClass);
			}
		} catch (Exception ex) {
			LogFactory.w("Fail to register Testing block", ex);
		}

	}
	
	public TestingHelper getTestingHelper() {
		return testingHelper;
	}

	/**
	 * Bits 8-15 of the local id; in the 16975109 example from getLocalId this gives 5.
	 */
	public static int getItemTypeFromLocalId(int localId) {
		return (localId >> 8) & 0xFF;
	}

	/**
	 * Bits 16-23; counts above 255 cannot be recovered.
	 */
	public static int getItemsCountFromLocalId(int localId) {
		int itemsCount = (localId >> 16) & 0xFF;
		return itemsCount;
	}

	/**
	 * Bits 0-7, the LineTypes code.
	 */
	public static int getLineTypeFromLocalId(int localId) {
		int lineType = localId & 0xFF;
		return lineType;
	}

	/**
	 * Layout: bits 0-7 line type, 8-15 item type, 16-23 items count, bit 24 text visibility. The
	 * parts are added, not ORed, so each argument must be in 0..255 to keep fields from spilling
	 * into each other. Example: getLocalId(true, 3, 5, 5) = 16777216 + 196608 + 1280 + 5 =
	 * 16975109.
	 */
	public static int getLocalId(boolean textVisible, int itemsCount, int itemType, int lineType)  {
		itemType = itemType << 8;
		int itemsCountBits = itemsCount << 16;
		int visibility = (textVisible)? 1 : 0;
		int visibilityBits = visibility << 24;
		return itemType + itemsCountBits + visibilityBits + lineType;
	}

	/**
	 * Reads bits 24-31 and reports true only when they equal exactly 1, which is the only value
	 * getLocalId writes there for true.
	 */
	public static boolean getTextVisibilityFromLocalId(int localId) {
		int visibilityBits = (localId >> 24) & 0xFF;
		return (visibilityBits == 1)? true : false;
	}

}
