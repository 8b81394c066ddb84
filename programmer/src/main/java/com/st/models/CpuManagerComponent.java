package com.st.models;

import com.st.Analytics.AnalyticsManager;
import com.st.api.Programmer;
import com.st.controllers.SWVWindowController;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The core controls (Run, Halt, Step, Reset) shown at the top of the windows that need them
 * (fault analyzer, registers). There is one set of controls: adding them to a box moves them
 * out of the box that held them before.
 */
public class CpuManagerComponent {

	private static CpuManagerComponent instance = null;

	private final Label coreState = new Label("");
	private final Button run = new Button("Run");
	private final Button halt = new Button("Halt");
	private final Button step = new Button("Step");
	private final Button reset = new Button("Reset");
	private final HBox controls = new HBox(5);

	private CpuManagerComponent() {
		run.setOnAction(event -> {
			Programmer.getInstance().Run();
			coreState.setText("Running");
			sendAnalytics();
		});
		halt.setOnAction(event -> {
			Programmer.getInstance().Halt();
			coreState.setText("Halted");
			sendAnalytics();
		});
		step.setOnAction(event -> {
			Programmer.getInstance().Step();
			coreState.setText("Halted");
			sendAnalytics();
		});
		reset.setOnAction(event -> {
			Programmer.getInstance().SystemReset();
			coreState.setText("Running");
			// The target restarts, so SWV has to be configured again, as after the core window's resets
			SWVWindowController.swvConfigured = false;
			sendAnalytics();
		});
		controls.setAlignment(Pos.CENTER_RIGHT);
		controls.getChildren().addAll(coreState, run, halt, step, reset);
	}

	public static CpuManagerComponent getInstance() {
		if (instance == null) {
			instance = new CpuManagerComponent();
		}
		return instance;
	}

	/**
	 * Puts the controls into the given box at the given alignment.
	 */
	public void addCPUManagerComponent(HBox box, Pos pos) {
		if (box == null) {
			return;
		}
		box.getChildren().remove(controls);
		box.getChildren().add(controls);
		box.setAlignment(pos);
	}

	public void disableCPUComponents(boolean disable) {
		run.setDisable(disable);
		halt.setDisable(disable);
		step.setDisable(disable);
		reset.setDisable(disable);
		if (disable) {
			coreState.setText("");
		}
	}

	private void sendAnalytics() {
		AnalyticsManager.sendGuiRequest("CubePRG_PF_CPU", "true", false);
	}
}
