package jalriMex.com.svg;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;

/**
 * Icons drawn from SVG path data, for button graphics.
 */
public final class SVGLibrary {
	/** The icons. Their art is missing, so each one is a blank placeholder. */
	public enum SVGData {
		CONTROL(""),
		CROSS(""),
		START(""),
		ARROW_ROUND("");

		private final String content;

		SVGData(String content) {
			this.content = content;
		}
	}

	private SVGLibrary() {
	}

	/**
	 * Returns the icon in a square of the given size. A null fill leaves the colour to the style
	 * class.
	 */
	public static Node getGraphic(SVGData data, double size, Paint fill, String styleClass) {
		SVGPath path = new SVGPath();
		path.setContent(data.content);
		if (fill != null) path.setFill(fill);
		StackPane graphic = new StackPane(path);
		graphic.setMinSize(size, size);
		graphic.setPrefSize(size, size);
		graphic.setMaxSize(size, size);
		if (styleClass != null) graphic.getStyleClass().add(styleClass);
		return graphic;
	}
}
