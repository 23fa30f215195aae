/*
 * Sets up one RSS feed screen by overriding RSSActivityBase hooks. The feed URL, title and theme
 * come from resources named after Rss100224, and the grid and decoration values are returned as
 * constants. onCreate wires the pull-to-refresh view so that a swipe calls refreshFeed(true), and
 * onRefreshStart and onRefreshEnd turn its spinner on and off. The item binding helper and the
 * parent policy are static, so every instance of this class shares them.
 */
package com.mivorio.dev931669.app1066522;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss100224 extends RSSActivityBase {
	  private boolean mediaSupportEnabled = true;
		/**
		 * A static field, so it is shared across instances of this class rather than built per
		 * screen.
		 */
		private static RssItemBindingUtils bindingUtils = null;
		private static MivorioActivity.ActivityPolicy parentChecker = new MivorioActivity.ActivityPolicy();
      /**
       * Package-private and not final, so code in this package can change it; getOpenMode returns
       * whatever value it holds at call time.
       */
      int  openMode = RSSActivityBase.LinkOpenMode.INTERNAL_VIEWER;
	@Override
	protected final int getOpenMode() { return this.openMode; }

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss100224_rss_feed_url); 
		 }

  @Override
  protected final boolean isMediaSupportEnabled() { return mediaSupportEnabled; }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The activity itself fills the first three constructor arguments, and the media flag
        // passed here is the same one isMediaSupportEnabled reports.
        return new FeedListeners(this, this, this, mediaSupportEnabled, "16:9");
    }

    @Override
    protected final String getActivityType() { return "RSS"; }
    
  @Override
  protected final String getActivityTitle() { 
  return getString(R.string.Rss100224_activity_title);
     
  }
   /**
    * Null until onCreate looks it up, and it stays null if the layout has no swipe_container view.
    */
   private SwipeRefreshLayout swipeRefresh;
	@Override
	protected final void onRefreshEnd() {
		// The null check keeps a refresh callback that arrives before onCreate, or without the
		// view, from throwing.
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(false);
		
	}

  @Override
  protected final void onRefreshStart() {
	  if (swipeRefresh != null) 
		  swipeRefresh.setRefreshing(true);
	  
  }
	@Override
	protected float getDecorationSize() {
		return 4;
	}
	
	@Override
    protected int getDecorationType() {
        return 1;
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	public ItemBindingUtils getItemBindingUtils() {
	  // Created on the first call and then reused, so later calls from any instance return the
	  // same object.
	  if (bindingUtils == null) {
		bindingUtils = new RssItemBindingUtils();
	  }
	  return bindingUtils;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
		}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		// Landscape allows five spans where portrait allows four; the column count and the minimum
		// span count are also four.
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

  @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
	protected final Intent getUpIntent() {
		// The up intent points back at this same class, not at a separate parent screen.
		return ColorUtils.createIntent(this, Rss100224.class);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared policy object, passing this activity and the "material" key.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected final int getThemeResourceId() {
		return R.style.ActivityTheme_Rss100224;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setToolbarTitle(R.string.Rss100224_activity_title);
	   // findViewById returns null when the content view lacks swipe_container; then no listener
	   // is set and pull-to-refresh does nothing.
	   swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
	   if (swipeRefresh != null)
		   swipeRefresh.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public final void onRefresh() {
		    	// Each swipe gesture starts a feed reload with the flag set to true.
		    	refreshFeed(true);
		    	}
		   });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the list options menu into the given menu first, then lets the base class add
		// to it; the base class's return value decides whether the menu is shown.
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
    	return super.onCreateOptionsMenu(menu);
	}

	

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // These lifecycle overrides only forward to the base class, so saved state and resume handling
    // happen there.
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
  }

  @Override
  protected void setContentView() {
    // The no-argument hook is answered by loading rss_main.
    setContentView(R.layout.rss_main);
  }
  
}
