/*
 * Keeps the course's chapters in mChapters, which ChapterAdapter displays and the hosting
 * SuperCreateCoursePager hands out through its own getChapters. Library chapters arrive by a round
 * trip: pickMatrial starts the picker from the activity, and the activity's onActivityResult calls
 * addMatrialChapter. Typed web pages come from showAddUrlDialog. Every change ends in
 * refreshViews, which redraws the rows and enables the next button only while there is at least
 * one chapter. The title bar buttons call the pager's step switch and its give-up dialog.
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.modules.SuperChapterEntity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;

import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSCustom2BDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * First step of creating a course: its chapters, in order. A chapter is a video, document, mobile
 * task or web page taken from the material library (SuperCreateAddHtmlMatrialPager, so it keeps
 * its library id and is not submitted again), or a web address typed in (submitted to the library
 * when the course is published). A chapter's delete mark removes it. "Next" needs one chapter.
 * Must be hosted by SuperCreateCoursePager.
 */
public class SuperCreateCourseFragment1 extends Fragment implements View.OnClickListener {

	public static final String TAG = SuperCreateCourseFragment1.class.getSimpleName();

	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	private ListView mChapterList;
	private TextView mEmptyView;
	private TextView mAddVideoBtn;
	private TextView mAddPdfBtn;
	private TextView mAddMobileTaskBtn;
	private TextView mAddHtmlBtn;
	private TextView mAddUrlBtn;

	/**
	 * The adapter reads this list directly, and the activity reaches it through getChapters. Each
	 * change must be followed by refreshViews so that the rows and the next button match.
	 */
	private final List<SuperChapterEntity> mChapters = new ArrayList<SuperChapterEntity>();
	private ChapterAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v4_super_create_course_frg1, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTitleLeftBtn = (TextView) view.findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) view.findViewById(R.id.titlebar_right_btn);
		mChapterList = (ListView) view.findViewById(R.id.course_chapter_list);
		mEmptyView = (TextView) view.findViewById(R.id.empty_tv);
		mAddVideoBtn = (TextView) view.findViewById(R.id.course_add_video);
		mAddPdfBtn = (TextView) view.findViewById(R.id.course_add_pdf);
		mAddMobileTaskBtn = (TextView) view.findViewById(R.id.course_add_mobiletask);
		mAddHtmlBtn = (TextView) view.findViewById(R.id.course_add_html);
		mAddUrlBtn = (TextView) view.findViewById(R.id.course_add_url);

		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mAddVideoBtn.setOnClickListener(this);
		mAddPdfBtn.setOnClickListener(this);
		mAddMobileTaskBtn.setOnClickListener(this);
		mAddHtmlBtn.setOnClickListener(this);
		mAddUrlBtn.setOnClickListener(this);

		mAdapter = new ChapterAdapter(mChapters);
		mChapterList.setAdapter(mAdapter);
		// The ListView shows mEmptyView by itself while there are no chapters.
		mChapterList.setEmptyView(mEmptyView);
		// Disables next at the start, since a new course has no chapters. Chapters added before
		// the view existed appear here.
		refreshViews();
	}

	/**
	 * The chapters in course order; the list itself, not a copy.
	 */
	public List<SuperChapterEntity> getChapters() {
		// Changes made through the returned list are not redrawn until the next refreshViews here.
		return mChapters;
	}

	/**
	 * Adds a chapter for a material picked from the library; the material's kind is the chapter
	 * type.
	 */
	public void addMatrialChapter(int chapterType, SuperMatrialEntity matrial) {
		try {
			// A material whose JSON doesn't parse is dropped: the exception is printed and no
			// chapter is added.
			JSONObject jsonObj = new JSONObject(matrial.getMatrialJson());
			SuperChapterEntity chapter = new SuperChapterEntity();
			chapter.setChapterType(chapterType);
			chapter.setChapterTitle(jsonObj.optString("title"));
			chapter.setChapterUrl(jsonObj.optString("url"));
			chapter.setMatrialId(jsonObj.optString("id"));
			// -1 marks a library material; showAddUrlDialog sets 1 for a typed web page.
			chapter.setShouldSubmit(-1);
			mChapters.add(chapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		refreshViews();
	}

	private void refreshViews() {
		// Before onViewCreated there is no adapter or button yet. A chapter added then stays in
		// the list and appears once the view is built.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			mTitleRightBtn.setEnabled(mChapters.size() > 0);
		}
	}

	private void pickMatrial(int matrialType) {
		// The request code carries the chapter type: type 2 gives 10 + 2 = 12, and the activity
		// subtracts ADD_CHAPTER_CODE_BASE to get 2 back.
		Intent intent = new Intent(getActivity(), SuperCreateAddHtmlMatrialPager.class);
		intent.putExtra("matrial_type", matrialType);
		// Started through the activity, which passes the pick back to addMatrialChapter.
		getActivity().startActivityForResult(intent, SuperCreateCoursePager.ADD_CHAPTER_CODE_BASE + matrialType);
		getActivity().overridePendingTransition(R.anim.v4_anim_right_in_3s, R.anim.v4_anim_zoomout_95p_3s);
	}

	/**
	 * Asks for the title and address of a web page chapter.
	 */
	private void showAddUrlDialog() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.v4_super_create_course_url_dialog, null);
		final EditText titleEdit = (EditText) view.findViewById(R.id.chapter_title_edit);
		final EditText urlEdit = (EditText) view.findViewById(R.id.chapter_url_edit);
		MPSCustom2BDialog.Builder builder = new MPSCustom2BDialog.Builder(getActivity());
		builder.setTitle(R.string.admin_course_add_url);
		builder.setCustomView(view);
		builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				// Both fields are trimmed, so an entry of spaces alone counts as empty.
				String title = titleEdit.getText().toString().trim();
				String url = urlEdit.getText().toString().trim();
				if (!GeneralTools.isEmpty(url) && !url.startsWith("http")) {
					url = "http://" + url;
				}
				// Returning without dismiss keeps the dialog open so that the entry can be
				// corrected.
				if (GeneralTools.isEmpty(title)) {
					GeneralTools.showToast(getActivity(), R.string.admin_course_chapter_title_empty);
					return;
				}
				// The address passes only when GKUtils.isInvalidURL returns true for it; otherwise
				// a toast shows and the dialog stays open.
				if (!GKUtils.isInvalidURL(url)) {
					GeneralTools.showToast(getActivity(), R.string.admin_course_chapter_url_invalid);
					return;
				}
				dialog.dismiss();
				SuperChapterEntity chapter = new SuperChapterEntity();
				// A typed address always becomes a web page chapter with no library id.
				chapter.setChapterType(SuperCreateMatrialFragment1.TYPE_HTML);
				chapter.setChapterTitle(title);
				chapter.setChapterUrl(url);
				chapter.setShouldSubmit(1);
				mChapters.add(chapter);
				refreshViews();
			}
		});
		builder.setOnNegativeClickListener(ralrano.core.R.string.dialog_btn_cancel, null);
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		// Null once the fragment is detached, and then taps do nothing.
		SuperCreateCoursePager pager = (SuperCreateCoursePager) getActivity();
		if (pager == null) {
			return;
		}
		if (v == mTitleLeftBtn) {
			pager.showGiveupCreateDialog();
		} else if (v == mTitleRightBtn) {
			// Repeats the rule behind the disabled button: next needs at least one chapter.
			if (mChapters.size() > 0) {
				pager.switchToFragment(1);
			}
		} else if (v == mAddVideoBtn) {
			pickMatrial(SuperCreateMatrialFragment1.TYPE_VIDEO);
		} else if (v == mAddPdfBtn) {
			pickMatrial(SuperCreateMatrialFragment1.TYPE_PDF);
		} else if (v == mAddMobileTaskBtn) {
			pickMatrial(SuperCreateMatrialFragment1.TYPE_MOBILETASK);
		} else if (v == mAddHtmlBtn) {
			pickMatrial(SuperCreateMatrialFragment1.TYPE_HTML);
		} else if (v == mAddUrlBtn) {
			showAddUrlDialog();
		}
	}

	/**
	 * A chapter row: its number, kind and title, and a mark that removes it.
	 */
	private class ChapterAdapter extends ArrayAdapter<SuperChapterEntity> {

		ChapterAdapter(List<SuperChapterEntity> list) {
			super(getActivity(), 0, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.v4_super_create_chapter_list_item, null);
			}
			TextView index = (TextView) convertView.findViewById(R.id.chapter_index);
			TextView type = (TextView) convertView.findViewById(R.id.chapter_type);
			TextView title = (TextView) convertView.findViewById(R.id.chapter_title);
			ImageView delete = (ImageView) convertView.findViewById(R.id.chapter_delete);
			SuperChapterEntity chapter = getItem(position);
			// Numbers are 1-based and come from the row position, so they follow deletions.
			index.setText(String.valueOf(position + 1));
			switch (chapter.getChapterType()) {
			case SuperCreateMatrialFragment1.TYPE_VIDEO:
				type.setText(R.string.admin_chapter_video);
				break;
			case SuperCreateMatrialFragment1.TYPE_PDF:
				type.setText(R.string.admin_chapter_pdf);
				break;
			case SuperCreateMatrialFragment1.TYPE_MOBILETASK:
				type.setText(R.string.admin_chapter_mobiletask);
				break;
			// TYPE_HTML and any unknown type are both shown as a web page.
			default:
				type.setText(R.string.admin_chapter_html);
				break;
			}
			title.setText(chapter.getChapterTitle());
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is fixed when the row is bound, and this check stops a tap on a
					// stale row from indexing past the end. Removing a chapter shifts later ones
					// up, and the redraw renumbers them.
					if (position < mChapters.size()) {
						mChapters.remove(position);
						refreshViews();
					}
				}
			});
			return convertView;
		}
	}
}
