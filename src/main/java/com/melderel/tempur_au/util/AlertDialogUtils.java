/*
 * Builds the app's modal message dialogs. Each wrapper class inflates its own layout, looks up its
 * text and image views, and creates an empty AlertDialog that ignores outside touches. The
 * chainable setters then fill in text and swap click handlers, and show() must come last because
 * the custom view is placed into the dialog's window only after the dialog is shown. The static
 * helpers each chain one such sequence for a common case. Setting a confirm or cancel listener
 * replaces that button's built-in dismiss handler, so the listener decides whether the dialog
 * closes.
 */
package com.melderel.tempur_au.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderel.tempur_au.R;

public class AlertDialogUtils{

	public static final String TYPE_ERROR = "error";//错误的弹窗
	public static final String TYPE_INFO = "info";//有确定和取消的dialog
	public static final String TYPE_SUCCESS = "success";//成功的弹窗

	/** 注释：响应框弹框。 参数：context: 上下文， message：要显示的信息 */
	public static void SuccessDialog(Context context, String message, final OnCustomizeDialogClickListener listener) {

		// The cancel button is hidden, so only confirm shows. The listener replaces confirm's
		// default dismiss, so it must call dismiss() on the wrapper it receives if the dialog
		// should close.
		new CustomizeDialog(context)
				.setType(TYPE_SUCCESS)
				.setContent(message)
				.isShowCancel(false)
				.setOnConfirmClickListener(listener)
				.show();

	}


	/** 注释：错误 弹框 , 参数：context: 上下文 ， message：要显示的信息 */

	public static void ErrorDialog(Context context, String message) {

		// No confirm listener is set, so the confirm button keeps the constructor's handler and
		// just closes the dialog. The cancel button is hidden.
		new CustomizeDialog(context)
				.setType(TYPE_ERROR)
				.setContent(message)
				.isShowCancel(false)
				.show();
	}

	/** 注释：提示的dialog，带(确定，取消)功能 */
	public static void InfoDialog(Context context, String message, final OnCustomizeDialogClickListener listener) {

		// Both buttons stay visible. Cancel keeps its built-in dismiss, while confirm runs the
		// listener instead.
		new CustomizeDialog(context)
				.setType(TYPE_INFO)
				.setContent(message)
				.setOnConfirmClickListener(listener)
				.show();
	}


	/** 注释：提示的dialog，带（确定）功能 */
	public static void InfoDialogWithOneButton(Context context, String message, final OnCustomizeOneButtonDialogClickListener listener) {

		// Uses the one-button layout. The listener replaces the confirm button's default dismiss
		// handler.
		new CustomizeDialogWithOneButton(context)
				.setType(TYPE_INFO)
				.setContent(message)
				.setOnConfirmClickListener(listener)
				.show();

	}

	/**
	 * 遥控器弹框
	 */
	public static void RemoteDialogWithOneButton(Context context, int pic, final OnRemoteDialogClickListener listener, OnRemoteDialogClickListener cancelListener) {

		// Neither button in this dialog has a built-in handler, so the two listeners passed here
		// are its only click actions. The pic value picks the image as setRemoteImage maps it.
		new RemoteDialogWithOneButton(context)
				.setType(TYPE_INFO)
				.setRemoteImage(pic)
				.setOnConfirmClickListener(listener)
				.setOnCancelClickListener(cancelListener)
				.show();

	}

	/**
	 * The callback receives the wrapper whose button was clicked, so it can call dismiss() on that
	 * wrapper.
	 */
	public interface OnCustomizeDialogClickListener {
		public void onClick(CustomizeDialog customizeDialog);
	}

	public interface OnCustomizeOneButtonDialogClickListener {
		public void onClick(CustomizeDialogWithOneButton customizeDialog);
	}

	public interface OnRemoteDialogClickListener {
		public void onClick(RemoteDialogWithOneButton customizeDialog);
	}


	/**
	 * Two-button wrapper tied to one inflated layout. The dialog field becomes null after any
	 * dismiss, so one instance serves a single showing.
	 */
	public static class CustomizeDialog {

		private View view;
		private TextView tv_cancel;
		private TextView tv_ok;
		private TextView tv_content;
		private TextView tv_title;
		private ImageView iv_icon;
		Dialog dialog;

		public CustomizeDialog(Context context) {

			// Inflated with a null parent because the view is later set as the whole window
			// content rather than added to a view hierarchy.
			view = LayoutInflater.from(context).inflate(R.layout.dialog, null);
			tv_title = (TextView) view.findViewById(R.id.tv_dialog_title);

			tv_cancel = (TextView) view.findViewById(R.id.tv_dialog_cancel);
			// Default cancel action closes the dialog and drops the reference.
			// setOnCancelClickListener replaces this handler.
			tv_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					dialog.dismiss();
					dialog = null;

				}
			});
			tv_ok = (TextView) view.findViewById(R.id.tv_dialog_ok);
			tv_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					dialog.dismiss();
					dialog = null;
				}
			});

			tv_content = (TextView) view.findViewById(R.id.tv_dialog_content);
			// Created empty. The inflated view is attached only in show().
			dialog = new AlertDialog.Builder(context).create();
			// Touching outside the dialog doesn't close it. The back key still can, unless
			// setCancelable(false) is called.
			dialog.setCanceledOnTouchOutside(false);
		}

		public void show() {
			// setContentView has to follow show(). AlertDialog builds its own window content the
			// first time it is shown, and that would replace a view set earlier.
			dialog.show();
			dialog.getWindow().setContentView(view);

		}

		public void dismiss() {
			// The reference is cleared after closing, so this wrapper cannot be shown again.
			dialog.dismiss();
			dialog = null;
		}

		// ------------------------------------------------------------------------------------------------------

		/**
		 * false keeps the back key from closing the dialog: only its buttons do.
		 */
		public CustomizeDialog setCancelable(boolean cancelable) {

			dialog.setCancelable(cancelable);
			return this;
		}

		public CustomizeDialog setTitle(String title) {

			tv_title.setText(title);
			return this;
		}

		/**
		 * 注释：弹窗类型 参数：type: 需要弹出的弹窗类型 返回： CustomizeDialog
		 */
		public CustomizeDialog setType(String type) {

			return this;
		}

		/**
		 * 注释：弹窗内容 参数：content: 弹窗内容 返回： CustomizeDialog
		 */
		public CustomizeDialog setContent(String content) {

			tv_content.setText(content);
			return this;
		}

		public CustomizeDialog isShowCancel(boolean isShow) {

			// This only hides the button. Passing true changes nothing, so a button already hidden
			// stays hidden.
			if (!isShow) {
				tv_cancel.setVisibility(View.GONE);
			}
			return this;
		}

		public CustomizeDialog setCancelText(String text) {

			tv_cancel.setText(text);
			return this;
		}

		public CustomizeDialog setOnCancelClickListener(
				final OnCustomizeDialogClickListener listener) {

			// Replaces the default dismiss handler, so the dialog stays open unless the listener
			// calls dismiss().
			tv_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					listener.onClick(CustomizeDialog.this);
				}
			});
			return this;
		}

		public CustomizeDialog isShowConfirm(boolean isShow) {

			if (!isShow) {
				tv_ok.setVisibility(View.GONE);
			}
			return this;
		}

		public CustomizeDialog setConfirmText(String text) {

			tv_ok.setText(text);
			return this;
		}

		public CustomizeDialog setOnConfirmClickListener(
				final OnCustomizeDialogClickListener listener) {

			// As with cancel, this drops the built-in dismiss. The callback gets this wrapper so
			// it can close it.
			tv_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					listener.onClick(CustomizeDialog.this);
				}
			});
			return this;
		}

	}

	/**
	 * Single-button variant built from its own layout. Only the confirm button gets a default
	 * dismiss handler in the constructor.
	 */
	public static class CustomizeDialogWithOneButton {

		private View view;
		private TextView tv_cancel;
		private TextView tv_ok;
		private TextView tv_content;
		private TextView tv_title;
		private ImageView iv_icon;
		Dialog dialog;

		public CustomizeDialogWithOneButton(Context context) {

			view = LayoutInflater.from(context).inflate(
					R.layout.one_button_dailog, null);
			tv_title = (TextView) view.findViewById(R.id.tv_dialog_title);
			tv_ok = (TextView) view.findViewById(R.id.tv_dialog_ok);
			// Default confirm action, replaced by setOnConfirmClickListener.
			tv_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					dialog.dismiss();
					dialog = null;
				}
			});

			tv_content = (TextView) view.findViewById(R.id.tv_dialog_content);
			dialog = new AlertDialog.Builder(context).create();
			dialog.setCanceledOnTouchOutside(false);
		}

		public void show() {
			dialog.show();
			// Same ordering as the two-button dialog: the view is installed only after show().
			dialog.getWindow().setContentView(view);

		}

		public void dismiss() {
			dialog.dismiss();
			dialog = null;
		}

		// ------------------------------------------------------------------------------------------------------

		public CustomizeDialogWithOneButton setTitle(String title) {

			tv_title.setText(title);
			return this;
		}

		/**
		 * 注释：弹窗类型 参数：type: 需要弹出的弹窗类型 返回： CustomizeDialogWithOneButton
		 */
		public CustomizeDialogWithOneButton setType(String type) {

			return this;
		}

		/**
		 * 注释：弹窗内容 参数：content: 弹窗内容 返回： CustomizeDialogWithOneButton
		 */
		public CustomizeDialogWithOneButton setContent(String content) {

			tv_content.setText(content);
			return this;
		}

		public CustomizeDialogWithOneButton isShowCancel(boolean isShow) {

			if (!isShow) {
				tv_cancel.setVisibility(View.GONE);
			}
			return this;
		}

		public CustomizeDialogWithOneButton setCancelText(String text) {

			tv_cancel.setText(text);
			return this;
		}

		public CustomizeDialogWithOneButton setOnCancelClickListener(
				final OnCustomizeOneButtonDialogClickListener listener) {

			tv_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					listener.onClick(CustomizeDialogWithOneButton.this);
				}
			});
			return this;
		}

		public CustomizeDialogWithOneButton isShowConfirm(boolean isShow) {

			if (!isShow) {
				tv_ok.setVisibility(View.GONE);
			}
			return this;
		}

		public CustomizeDialogWithOneButton setConfirmText(String text) {

			tv_ok.setText(text);
			return this;
		}

		public CustomizeDialogWithOneButton setOnConfirmClickListener(
				final OnCustomizeOneButtonDialogClickListener listener) {

			// Swaps out the default dismiss. The listener receives this wrapper.
			tv_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					listener.onClick(CustomizeDialogWithOneButton.this);
				}
			});
			return this;
		}

	}

	/**
	 * 遥控器弹框
	 */
	public static class RemoteDialogWithOneButton {

		private View view;
		private TextView tv_cancel;
		private TextView tv_ok;
		private TextView tv_content;
		private TextView tv_title;
		private ImageView iv_icon;
		/**
		 * Image view whose drawable setRemoteImage swaps.
		 */
		private ImageView img_remote;
		private Dialog dialog;

		public RemoteDialogWithOneButton(Context context) {
			view = LayoutInflater.from(context).inflate(R.layout.remote_dialog, null);
			tv_title = (TextView) view.findViewById(R.id.tv_dialog_title);
			img_remote = (ImageView) view.findViewById(R.id.img_remote);
			tv_ok = (TextView) view.findViewById(R.id.remote_dialog_ok);
			// Unlike the other wrappers, neither button gets a default click handler here, so both
			// do nothing until a listener is set.
			tv_cancel = (TextView) view.findViewById(R.id.remote_dialog_cancel);
			tv_content = (TextView) view.findViewById(R.id.tv_dialog_content);
			dialog = new AlertDialog.Builder(context).create();
			dialog.setCanceledOnTouchOutside(false);
		}

		public void show() {
			dialog.show();
			// The view goes in after show(), as in the other wrappers.
			dialog.getWindow().setContentView(view);
		}

		public void dismiss() {
			dialog.dismiss();
			dialog = null;
		}

		// ------------------------------------------------------------------------------------------------------

		public RemoteDialogWithOneButton setTitle(String title) {
			tv_title.setText(title);
			return this;
		}

		public RemoteDialogWithOneButton setRemoteImage(int type) {
			// Codes 1 to 5 each select one drawable; for example, 2 shows remota. Any other value,
			// such as 0 or 6, leaves the image from the layout unchanged.
			if (type == 1) {
				img_remote.setImageResource(R.drawable.remotb);
			}else if (type == 2) {
				img_remote.setImageResource(R.drawable.remota);
			}else if (type == 3) {
				img_remote.setImageResource(R.drawable.remotc);
			}else if (type == 4) {
				img_remote.setImageResource(R.drawable.remotd);
			}else if (type == 5) {
				img_remote.setImageResource(R.drawable.remote);
			}
			return this;
		}

		/**
		 * 注释：弹窗类型 参数：type: 需要弹出的弹窗类型 返回： RemoteDialogWithOneButton
		 */
		public RemoteDialogWithOneButton setType(String type) {
			return this;
		}

		/**
		 * 注释：弹窗内容 参数：content: 弹窗内容 返回： RemoteDialogWithOneButton
		 */
		public RemoteDialogWithOneButton setContent(String content) {
			tv_content.setText(content);
			return this;
		}

		public RemoteDialogWithOneButton isShowCancel(boolean isShow) {
			if (!isShow) {
				tv_cancel.setVisibility(View.GONE);
			}
			return this;
		}

		public RemoteDialogWithOneButton setCancelText(String text) {
			tv_cancel.setText(text);
			return this;
		}

		public RemoteDialogWithOneButton setOnCancelClickListener(
				final OnRemoteDialogClickListener cancelListener) {

			// Calls back with this wrapper. Nothing closes the dialog unless the listener does.
			tv_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					cancelListener.onClick(RemoteDialogWithOneButton.this);
				}
			});
			return this;
		}

		public RemoteDialogWithOneButton isShowConfirm(boolean isShow) {

			if (!isShow) {
				tv_ok.setVisibility(View.GONE);
			}
			return this;
		}

		public RemoteDialogWithOneButton setConfirmText(String text) {

			tv_ok.setText(text);
			return this;
		}

		public RemoteDialogWithOneButton setOnConfirmClickListener(final OnRemoteDialogClickListener listener) {

			// Calls back with this wrapper and does not dismiss on its own.
			tv_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					listener.onClick(RemoteDialogWithOneButton.this);
				}
			});
			return this;
		}
	}

	/**
	 * Static dialogs cleared by the static dismiss(). They are separate from each wrapper's own
	 * dialog field.
	 */
	private static Dialog dialog = null;
	private static Dialog dialog2 = null;

	public interface OnChangeRemarkListener {

		public void onClick(String remark);
	}


	public static void dismiss() {

		// Each dialog is checked for null and then cleared. A call with none open does nothing,
		// and repeated calls are harmless.
		if (dialog != null) {

			dialog.dismiss();
			dialog = null;

		}

		if (dialog2 != null) {

			dialog2.dismiss();
			dialog2 = null;

		}
	}

	public static void InfoDialog(Context context, String message,
								  final OnCustomizeDialogClickListener confirmListener, final OnCustomizeDialogClickListener cancelListener) {

		// Unlike the three-argument overload, cancel runs cancelListener instead of dismissing.
		// Both callbacks must close the dialog themselves if it should close.
		new CustomizeDialog(context)
				.setType(TYPE_INFO)
				.setContent(message)
				.setOnConfirmClickListener(confirmListener)
				.setOnCancelClickListener(cancelListener)
				.show();
	}

}
