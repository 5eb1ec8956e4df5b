/*
 * Shows articles in a RecyclerView that grows as the user scrolls, with a null list entry standing
 * for a spinner row at the end. The constructor hooks a scroll listener onto the given
 * RecyclerView; near the end it calls the load-more listener and then sets the shared loading
 * flag. addLoadingItem only acts while that flag is clear, so it takes effect when called from
 * inside onLoadMore. The caller then calls removeLoadingItem, which clears the flag, and appends
 * the new rows with addArticle. Tapping a row opens the article detail screen, and thumbnails fade
 * in the first time each URI is shown.
 */
package com.ralmeto.keretaapi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralmeto.keretaapi.ArticleDetailActivity;
import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.gson.gSonArticle;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ArticleListAdapter extends RecyclerView.Adapter {

	/**
	 * View type for a real article; getItemViewType picks it for every non-null entry.
	 */
	private final int viewTypeItem = 0;
	/**
	 * View type for the spinner row; getItemViewType picks it for every null entry.
	 */
	private final int viewTypeLoading = 1;
	/**
	 * Both counts are refreshed on every scroll event and read only inside the scroll listener.
	 */
	private int totalItemCount;
	private int lastVisibleItem;
	/**
	 * Set by the scroll listener right after onLoadMore and cleared only by finishLoading; it
	 * gates addLoadingItem, removeLoadingItem and further load-more calls.
	 */
	private boolean loading = false;
	private int visibleThreshold = 2;
	private DisplayImageOptions displayOptions;
	private Activity activity;
	/**
	 * Backing list; null entries are spinner rows, so every reader must allow for null.
	 */
	private List<gSonArticle.ArticleData> articles;
	private OnLoadMoreListener loadMoreListener;
	/**
	 * Package-private so ArticleViewHolder.onClick can read it; the constructor installs a default
	 * that opens the detail screen.
	 */
	OnItemClickListener itemClickListener;
	/**
	 * One listener shared by all rows, so its record of faded-in URIs covers the whole list.
	 */
	private ImageLoadingListener imageLoadingListener;

	/**
	 * The RecyclerView must already have a LinearLayoutManager, or the cast below throws
	 * ClassCastException; that manager is captured once, so a manager set later is never seen.
	 */
	public ArticleListAdapter(Activity activity,
			RecyclerView recyclerView) {
		this.activity = activity;
		articles = new ArrayList<gSonArticle.ArticleData>();
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				gSonArticle.ArticleData article = articles
						.get(position);
				Intent intent = new Intent(ArticleListAdapter.this.activity,
						ArticleDetailActivity.class);
				// The detail screen gets the article URI under "detail_article", and 101 is the
				// request code the activity sees when that screen returns.
				intent.putExtra("detail_article", article.article_uri);
				ArticleListAdapter.this.activity.startActivityForResult(intent,
						101);
			}
		});

		final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
				.getLayoutManager();

		recyclerView
				.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrolled(RecyclerView recyclerView, int dx,
							int dy) {
						super.onScrolled(recyclerView, dx, dy);

						totalItemCount = layoutManager.getItemCount();
						lastVisibleItem = layoutManager.findLastVisibleItemPosition();
						// Fires once totalItemCount is at most visibleThreshold (2) past
						// lastVisibleItem. For example, with 10 rows last 8 fires, but last 7 does
						// not. The loading flag stops repeat calls on later scroll events until
						// finishLoading clears it.
						if (!loading
								&& totalItemCount <= (lastVisibleItem + visibleThreshold)) {
							// End has been reached
							if (loadMoreListener != null) {
								// Runs before loading is set, so an addLoadingItem call made in
								// here still sees the flag clear and adds its row.
								loadMoreListener.onLoadMore();
							}
							// Set even with no listener registered; no further load-more call
							// happens until finishLoading runs.
							loading = true;
						}
					}
				});

        imageLoadingListener = new FadeInImageListener();
		// banner_bg fills in while loading, for an empty URI and on failure; RGB_565 stores 2
		// bytes per pixel instead of the 4 used by ARGB_8888.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.banner_bg)
				.showImageForEmptyUri(R.drawable.banner_bg)
				.showImageOnFail(R.drawable.banner_bg)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Appends at the very end; removeLoadingItem only removes a null in last place, so it must run
	 * before new articles are added.
	 */
	public void addArticle(gSonArticle.ArticleData article) {
		articles.add(article);
		notifyItemInserted(articles.size() - 1);
	}

	/**
	 * Returns true only when a spinner row was really appended, which needs the loading flag still
	 * clear.
	 */
	public boolean addLoadingItem() {

		boolean added = false;

		if (loading == false) {
			// a null entry is shown as the loading row
			articles.add(null);
			notifyItemInserted(getItemCount() - 1);
			added = true;
		}

		return added;
	}

	/**
	 * Removes the trailing spinner row and clears the flag. With 11 entries and null at index 10,
	 * removeItem(10) leaves 10, so notifyItemRemoved(getItemCount()) reports index 10. On an empty
	 * list, get(-1) throws; the catch prints it and the flag stays set.
	 */
	public void removeLoadingItem() {

		try {
			if (loading) {
				if (articles != null
						&& articles.get(articles.size() - 1) == null) {
					removeItem(getItemCount() - 1);
					notifyItemRemoved(getItemCount());
					notifyDataSetChanged();
					finishLoading();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the loading flag as it is, and notifies only when something was actually removed.
	 */
	public void clear() {
		if (articles != null && !articles.isEmpty()) {
			articles.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemViewType(int position) {
		return articles.get(position) == null ? viewTypeLoading
				: viewTypeItem;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder holder = null;
		View view;

		if (viewType == viewTypeItem) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_article, parent, false);
			holder = new ArticleViewHolder(view);
		} else if (viewType == viewTypeLoading) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.loading_item, parent, false);
			holder = new LoadingViewHolder(view);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		if (holder instanceof ArticleViewHolder) {
            gSonArticle.ArticleData article = articles.get(position);
			ArticleViewHolder articleViewHolder = (ArticleViewHolder) holder;

            // Shown again for a thumbnail, because a reused holder may have hidden it.
            if(article.thumbnail_img.isEmpty()) articleViewHolder.thumbnail.setVisibility(View.GONE);
            else {
                articleViewHolder.thumbnail.setVisibility(View.VISIBLE);
                // The shared options and fade-in listener apply to every thumbnail.
                ImageLoader.getInstance().displayImage(article.thumbnail_img, articleViewHolder.thumbnail, displayOptions, imageLoadingListener);
            }

			articleViewHolder.title
					.setText(article.article_title);
			articleViewHolder.date.setText(AppUtils
					.toFullDateString(article.created_at));
			// The view count goes into the format string as text, built by concatenating it with
			// "".
			articleViewHolder.views.setText(activity.getString(R.string.Tiket_Article_VIEWS, ""+article.views));
		} else if (holder instanceof LoadingViewHolder) {
			LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
			// Spinner rows carry no data and only need the indeterminate progress bar.
			loadingViewHolder.progressBar.setIndeterminate(true);
		}

	}

	@Override
	public int getItemCount() {
		return articles == null ? 0 : articles.size();
	}

	/**
	 * Returns null at a spinner row's position.
	 */
	public gSonArticle.ArticleData getItem(int position) {
		return articles.get(position);
	}

	public void finishLoading() {
		loading = false;
	}

	public void removeItem(int position) {
		articles.remove(position);
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
	

	/**
	 * Forwards clicks with the current adapter position, which is read at click time rather than
	 * bind time.
	 */
	public class ArticleViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		public ImageView thumbnail;
		public TextView title, views, date;

		public ArticleViewHolder(View itemView) {
			super(itemView);
			thumbnail = (ImageView) itemView.findViewById(R.id.imgView);
			title = (TextView) itemView.findViewById(R.id.textViewTitle);
			views = (TextView) itemView
					.findViewById(R.id.textViewViews);
			date = (TextView) itemView.findViewById(R.id.textViewDate);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if (itemClickListener != null) {
				itemClickListener.onItemClick(view, getAdapterPosition());
			}
		}
	}

	public class LoadingViewHolder extends RecyclerView.ViewHolder {
		public ProgressBar progressBar;

		public LoadingViewHolder(View itemView) {
			super(itemView);
			progressBar = (ProgressBar) itemView
					.findViewById(R.id.progressBar1);
		}
	}

    // fades an image in only the first time its URI is displayed
    private static class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so it is shared by all adapters. It grows by one entry per
         * distinct URI shown and is never trimmed, and contains scans it linearly.
         */
        static final List<String> loadedUris = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            // A failed or empty load skips the fade, so the URI stays unrecorded and can still
            // fade in on a later success.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                     // Fades over 500 ms; recording the URI afterwards keeps later displays of the
                     // same image from animating.
                     FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUris.add(imageUri);
                }
            }
        }
    }
}
