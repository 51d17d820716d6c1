/*
 * Shows and posts comments for one item, named by the controller and guid arguments, at
 * ConfigManager's comments url. Fetches and posts run on new threads and pass their results to the
 * main thread through one handler. Only a fetch fills the list. The hosting activity hears the
 * count, and each successful post, when it implements the matching type.
 */
package com.zalralor.devpackage.comments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zalralor.config.ConfigManager;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.useractions.OnUserActionCommentPost;

import net.manageapps.app_68494.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An item's comments on the backend, and a field to post one. The detail screen hears the count
 * and each post.
 */
public class CommentsListFragment extends Fragment {

	public static final String TAG = CommentsListFragment.class.getName();
	private static final String ARG_CONTROLLER = "controller";
	private static final String ARG_GUID = "guid";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ArrayAdapter<String> adapter;
	private ListView commentsList;
	private EditText commentText;

	public static CommentsListFragment newInstance(String controller, String guid) {
		// Kept as arguments, so the fragment can rebuild its url after the system recreates it.
		Bundle args = new Bundle();
		args.putString(ARG_CONTROLLER, controller);
		args.putString(ARG_GUID, guid);
		CommentsListFragment fragment = new CommentsListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comments, container, false);
		// The adapter must exist before getComments runs below, because getComments writes the
		// loading row into it.
		adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
		commentsList = view.findViewById(R.id.comments_list);
		commentsList.setAdapter(adapter);
		commentText = view.findViewById(R.id.comment_text);
		view.findViewById(R.id.send_button).setOnClickListener(v -> postComment());
		getComments(false, true);
		return view;
	}

	private String getUrl() {
		return ConfigManager.get().getCommentsUrl(getArguments().getString(ARG_CONTROLLER),
				getArguments().getString(ARG_GUID));
	}

	/**
	 * Loads the comments in place of those shown.
	 *
	 * @param scrollToLast shows the newest comment once they are in
	 * @param showLoading  shows the loading text until they are
	 */
	public void getComments(final boolean scrollToLast, boolean showLoading) {
		if (showLoading) {
			// One loading row replaces whatever was listed. showComments clears it once a fetch
			// succeeds, but a failed fetch only logs, so the row stays.
			adapter.clear();
			adapter.add(getString(R.string.loading));
		}
		final String url = getUrl();
		ThreadFactory.newThread(() -> {
			try {
				String body = new String(HttpClient.get().fetch("GET", url, null, HttpClient.TIMEOUT), "UTF-8");
				final List<String> comments = new ArrayList<>();
				// The body must be a JSON array of strings. Anything else throws, lands in the
				// catch and changes nothing on screen.
				for (JsonElement comment : JsonParser.parseString(body).getAsJsonArray()) {
					comments.add(comment.getAsString());
				}
				// Posted to the main thread because the adapter and list may only be touched
				// there.
				handler.post(() -> showComments(comments, scrollToLast));
			} catch (Exception e) {
				L.w(TAG, url, e);
			}
		}, TAG).start();
	}

	private void showComments(List<String> comments, boolean scrollToLast) {
		adapter.clear();
		adapter.addAll(comments);
		if (scrollToLast && !comments.isEmpty()) {
			// Selects the last index, for example 4 when five comments arrived.
			commentsList.setSelection(comments.size() - 1);
		}
		// The count is reported even when it is 0. A null activity after detach fails instanceof,
		// so the report is skipped.
		if (getActivity() instanceof BaseDetailMvpActivity) {
			((BaseDetailMvpActivity) getActivity()).updateCommentsCount(comments.size());
		}
	}

	/**
	 * Collapses the detail screen's header, so the field sits in the window, and opens the keyboard.
	 */
	public void showKeyboard() {
		if (getActivity() instanceof BaseDetailMvpActivity) {
			((BaseDetailMvpActivity) getActivity()).expandAppbarLayout(false);
		}
		// Needs onCreateView to have run, since commentText is set there.
		commentText.requestFocus();
		InputMethodManager imm = (InputMethodManager) commentText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(commentText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Sends the field's text; once the backend has it, the field is emptied and the screen told.
	 */
	private void postComment() {
		final String text = commentText.getText().toString().trim();
		// Trimming first means blank text such as "  " sends nothing.
		if (text.isEmpty()) {
			return;
		}
		final String url = getUrl();
		ThreadFactory.newThread(() -> {
			try {
				// The trimmed text is the POST body; the list is not reloaded here.
				final String result = new String(HttpClient.get().fetch("POST", url, text, HttpClient.TIMEOUT), "UTF-8");
				handler.post(() -> {
					// Runs only after the backend has answered; on failure the text stays in the
					// field.
					commentText.setText("");
					if (getActivity() instanceof OnUserActionCommentPost) {
						((OnUserActionCommentPost) getActivity()).onCommentPostedSuccessfully(result);
					}
				});
			} catch (Exception e) {
				L.w(TAG, url, e);
			}
		}, TAG).start();
	}
}
