/*
 * Injects a JavaScript `annotator` object into a WebView page, runs annotators over the page's
 * text, and writes the results back into the page as HTML. The JavaScript collects visible text
 * nodes and passes them to the Java interface that init registered as "annotatorCallback". The
 * Java side then broadcasts the text from a background thread, and AnnotatorTask.onReceive turns
 * each returned Spanned into markup. Clickable spans become links that call back into onClick, and
 * annotator spans become placeholders that onAnnotated refills later. init must run before
 * annotate so the interface exists, and the shared clickableSpans list position is both the link
 * argument and the placeholder id suffix.
 */
package com.pelrara.android.common.livetext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.linkify.AnnotatorProvider;
import app.linkify.TextAnnotator;
import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WebViewAnnotationProcessor implements TextAnnotator.Callback {
	public WebView webView;
	public String callbackName;
	public List clickableSpans = new ArrayList();
	public static long startTime;

	/**
	 * HTML-escapes buffer[start, end) in place, changing its length, which is why callers work
	 * from the end of the buffer towards its start; an empty or reversed range does nothing.
	 */
	private static void encodeRange(StringBuffer buffer, int start, int end) {
		if (start < end)
			buffer.replace(start, end, TextUtils.htmlEncode(buffer.substring(start, end)));
	}

	public WebViewAnnotationProcessor(WebView webView, String callbackName) {
		AppLogger.fine("WebViewAnnotationProcessor:constructor(WebView,String)");

		this.webView = webView;
		this.callbackName = callbackName;
	}

	public static void init(WebView webView, String callbackName) {
		AppLogger.fine("WebViewAnnotationProcessor:init(WebView,String)");

		webView.getSettings().setJavaScriptEnabled(true);
		// The interface name must match the `annotatorCallback.callback` and
		// `annotatorCallback.onClick` calls made from the injected script and the generated links.
		webView.addJavascriptInterface(new WebViewAnnotationProcessor(webView, callbackName), "annotatorCallback");
	}

	public static void annotate(WebView webView) {
		AppLogger.fine("WebViewAnnotationProcessor:annotate(WebView) - start");

		startTime = System.currentTimeMillis();
		// init skips script/style parents and whitespace-only nodes and stops collecting once 499
		// text nodes have been counted; create walks with the same filter, so its index is the
		// node's position in the sent array. For example, create(2, …) stops after the third
		// matching node and replaces that node with a span; the iterator is reused while indexes
		// rise and restarted when an index goes backwards.
		webView.loadUrl("javascript:"
				+ "annotator = {"

				/* Set up the text processor */
				+ "	init : function() {"
				+ "		document.normalize();"
				+ "		var it = document.createNodeIterator(document, NodeFilter.SHOW_TEXT, null, false);"
				+ "		var node, i = 0, text = [];"
				+ "		while (node = it.nextNode()) {"
				+ "			var parent = node.parentNode.nodeName.toLowerCase();"
				+ "			if (++i < 500 && parent != 'script' && parent != 'style' && node.textContent.trim().length > 0)"
				+ "				text.push(node.nodeValue);" + "		}" + "		annotator.lastIndex = text.length;"
				+ "		annotatorCallback.callback(text);" + "	},"

				/* Create the annotation nodes */
				+ "	create: function(index, value) {" + "		if (index < annotator.lastIndex) {"
				+ "			annotator.it = document.createNodeIterator(document, NodeFilter.SHOW_TEXT, null, false);"
				+ "			annotator.lastIndex = 0;" + "		}"
				+ "		var node;"
				+ "		while (annotator.lastIndex <= index && (node = annotator.it.nextNode())) {"
				+ "			var parent = node.parentNode.nodeName.toLowerCase();"
				+ "			if (parent != 'script' && parent != 'style' && node.textContent.trim().length > 0)"
				+ "				++annotator.lastIndex;" + "		}" + "		if (node) {"
				+ "			var span = document.createElement('span');" + "			span.id = index;"
				+ "			span.innerHTML = value;" + "			node.parentNode.insertBefore(span, node);"
				+ "			node.textContent = '';" + "		}" + "	},"

				/* Update the annotation nodes */
				+ "	update: function(id, value) {" + "		var span = document.getElementById(id);"
				+ "		if (span)" + "			span.innerHTML = value;" + "	}" + "};"

				/* Start processing the text */
				+ "annotator.init();");
	}

	@Override
	public void onAnnotated(TextAnnotator annotator) {
		// Only annotators stored in onReceive are refreshed, and their list position is the suffix
		// of the `html.span` id given to their placeholder.
		int index = clickableSpans.indexOf(annotator);
		if (index != -1) {
			String value = annotator.annotate(webView.getContext(), this);
			/* Escape the markup for use inside a JavaScript string literal */
			StringBuffer escaped = new StringBuffer(String.valueOf(value));
			// Walks backwards so that lengthening replacements never shift characters still to be
			// visited; newline, quote and backslash are escaped to fit inside a double-quoted
			// JavaScript string.
			for (int j = escaped.length() - 1; j >= 0; --j) {
				char c = escaped.charAt(j);
				if (c == '\n')
					escaped.replace(j, j + 1, "\\n");
				else if (c == '"')
					escaped.replace(j, j + 1, "\\\"");
				else if (c == '\\')
					escaped.replace(j, j + 1, "\\\\");
			}
			webView.loadUrl("javascript:annotator.update(\"html.span" + index + "\", \"" + escaped + "\");");
		}
	}

	@JavascriptInterface
	public void onClick(final int index) {
		// JavaScript interface calls arrive off the main thread, so the span's onClick is posted
		// to the view unless it is already on the main looper; the index is bounds- and
		// type-checked because it comes from page markup.
		Runnable click = new Runnable() {
			@Override
			public void run() {
				if (index >= 0 && index < clickableSpans.size() && clickableSpans.get(index) instanceof ClickableSpan)
					((ClickableSpan) clickableSpans.get(index)).onClick(webView);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			click.run();
		else
			webView.post(click);
	}

	@JavascriptInterface
	public void callback(String[] text) {
		long currentTime = System.currentTimeMillis();
		AppLogger.fine("WebViewAnnotationProcessor:annotate(String[]) - Time to run javascript: "
				+ (currentTime - startTime));

		// The broadcast is sent from a new thread so the JavaScript bridge call returns at once.
		new Thread(new AnnotatorTask(text)).start();
	}

	/**
	 * Acts as both the Runnable that sends the text and the BroadcastReceiver that applies the
	 * returned results.
	 */
	public class AnnotatorTask extends BroadcastReceiver implements Runnable {
		public String[] text;

		public AnnotatorTask(String[] text) {
			this.text = text;
		}

		@Override
		public void run() {
			AppLogger.fine("AnnotatorBroadcastReceiver:run()");

			startTime = System.currentTimeMillis();
			// Passes itself as the receiver; an empty or null array sends nothing.
			if (text != null && text.length > 0)
				Annotator.sendAnnotationBroadcast(webView.getContext(), this, callbackName, text, text[0]);
			text = null;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			long currentTime = System.currentTimeMillis();
			AppLogger.fine(
					"AnnotatorBroadcastReceiver:onReceive() - Time to run annotators: " + (currentTime - startTime));

			final Bundle ext = getResultExtras(false);
			// getResultExtras(false) returns null when no result was set, in which case nothing is
			// changed.
			if (ext != null) {
				Parcelable[] result = ext.getParcelableArray("com.ibm.lotus.common.data");
				if (result != null) {
					// Result i belongs to text node i and is later passed to annotator.create as
					// that index.
					for (int i = 0; i < result.length; ++i) {
						if (result[i] != null) {
							Spanned value = (Spanned) result[i];
							StringBuffer buffer = new StringBuffer(value);
							Object[] spans = value.getSpans(0, value.length(), Object.class);
							// Sorting by start and then walking from the last span lets each
							// replacement happen after the text to its right is done; `limit`
							// marks where that finished suffix begins. For "ab LINK cd" with a
							// clickable span at [3,7): [7,10) is escaped, [3,7) becomes a link,
							// limit drops to 3, and [0,3) is escaped after the loop.
							Arrays.sort(spans, new Comparator() {

								@Override
								public int compare(Object o1, Object o2) {
									return value.getSpanStart(o1) - value.getSpanStart(o2);
								}
							});
							boolean modified = false;
							int limit = buffer.length();
							for (int j = spans.length - 1; j >= 0; --j) {
								Object span = spans[j];
								int start = value.getSpanStart(span);
								int end = Math.min(value.getSpanEnd(span), limit);
								if (end < limit) {
									encodeRange(buffer, end, limit);
									limit = end;
								}
								if (span instanceof ClickableSpan) {
									String inner = TextUtils.htmlEncode(buffer.substring(start, end));
									buffer.replace(start, end,
											"<a href='javascript:annotatorCallback.onClick("
													+ clickableSpans.size() + ");'>" + inner + "</a>");
									limit = start;
									clickableSpans.add(span);
									modified = true;
									if (clickableSpans.size() > 500)
										break;
								} else if (span instanceof AnnotatorProvider) {
									final TextAnnotator annotator = ((AnnotatorProvider) span).getAnnotator();
									if (annotator != null) {
										buffer.replace(start, end,
												new StringBuffer().append("<span id='html.span" + clickableSpans.size()
														+ "'>").append(annotator.annotate(webView.getContext(),
																WebViewAnnotationProcessor.this))
														.append("</span>").toString());
										limit = start;
										// Stored so onAnnotated can look up the placeholder id
										// when the annotator finishes later.
										clickableSpans.add(annotator);
										modified = true;
									}
								}
							}
							encodeRange(buffer, 0, limit);
							// A text node with no replaced span is left as it is in the page.
							if (modified) {
								for (int j = buffer.length() - 1; j >= 0; --j) {
									char c = buffer.charAt(j);
									if (c == '\n')
										buffer.replace(j, j + 1, "\\n");
									else if (c == '"')
										buffer.replace(j, j + 1, "\\\"");
									else if (c == '\\')
										buffer.replace(j, j + 1, "\\\\");
								}
								buffer.insert(0, "javascript:annotator.create(" + i + ", \"");
								buffer.append("\");");
								webView.loadUrl(buffer.toString());
							}
							// Processing stops once more than 500 clickable spans and annotators
							// have been recorded.
							if (clickableSpans.size() > 500)
								break;
						}
					}
				}
			}
		}
	}
}
