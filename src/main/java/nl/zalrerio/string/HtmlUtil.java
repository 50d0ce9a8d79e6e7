package nl.zalrerio.string;

public final class HtmlUtil {

	private HtmlUtil() {
	}

	public static String escapeHtml(String text) {
		// '&' goes first, so the entities added after it are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
