package jalriMex.com.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * Graphics of a toggle button that show its state: a knob at the right when on, at the left when
 * off, with the text on the other side.
 */
public final class ToggleGraphics {
	private ToggleGraphics() {
	}

	public static Node getGraphic(double width, double height, boolean on, String text, String styleClass) {
		Region knob = new Region();
		knob.setMinSize(height, height);
		knob.setMaxSize(height, height);
		knob.setBackground(new Background(new BackgroundFill(on ? Color.LIMEGREEN : Color.GRAY,
				new CornerRadii(height / 2), null)));
		Label label = new Label(text);
		label.setStyle("-fx-text-fill: black");
		StackPane graphic = new StackPane(knob, label);
		StackPane.setAlignment(knob, on ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
		StackPane.setAlignment(label, on ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
		graphic.setPrefSize(width, height);
		if (styleClass != null) graphic.getStyleClass().add(styleClass);
		return graphic;
	}
}
