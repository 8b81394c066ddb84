/*
 * Starts the JavaFX platform once per test run, loads the main window from its FXML and caches its
 * controller. A daemon thread queues a pass over the open windows every 150 ms; each pass records
 * a dialog's content text in dialogs and presses the button given by answer. Tests run work on the
 * FX thread through on or run, poll conditions with waitFor, and reach private members with get
 * and call. main() has to run before log, which reads the cached controller.
 */
package com.st.controllers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Runs the program's windows on the FX thread; answers the dialogs they open and keeps their texts. */
final class Fx {
	/**
	 * Synchronized because the FX thread adds to it while test threads read and clear it.
	 */
	static final List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
	static volatile ButtonType answer = ButtonType.OK;
	private static MainWindowController main;

	/**
	 * Synchronized so that tests calling at once start the platform and the closer thread only
	 * once; later calls return the cached controller.
	 */
	static synchronized MainWindowController main() throws Exception {
		if (main != null)
			return main;
		try {
			// startup throws IllegalStateException when the toolkit already runs; that case is
			// ignored so the existing toolkit is reused.
			Platform.startup(() -> {});
		} catch (IllegalStateException started) {
		}
		// Keeps the toolkit alive when its last window closes, for example after a dialog is
		// answered.
		Platform.setImplicitExit(false);
		Thread closer = new Thread(() -> {
			while (true) {
				try { Thread.sleep(150); } catch (InterruptedException e) { return; }
				Platform.runLater(Fx::answerDialogs);
			}
		});
		closer.setDaemon(true);
		closer.start();
		main = on(() -> {
			FXMLLoader loader = new FXMLLoader(Fx.class.getResource("/fxml/MainWindow.fxml"));
			Parent root = loader.load();
			Stage stage = new Stage();
			stage.setScene(new Scene(root, 1200, 665));
			stage.show();
			return loader.getController();
		});
		return main;
	}

	private static void answerDialogs() {
		// The list is copied first because firing a dialog button closes its window and changes
		// the live list.
		for (Window w : new ArrayList<>(Window.getWindows()))
			if (w instanceof Stage && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
				DialogPane pane = (DialogPane) w.getScene().getRoot();
				dialogs.add(pane.getContentText());
				// Falls back to the first button when the dialog does not offer answer, so every
				// dialog gets closed.
				ButtonType type = pane.getButtonTypes().contains(answer) ? answer : pane.getButtonTypes().get(0);
				((Button) pane.lookupButton(type)).fire();
			}
	}

	static <T> T on(Callable<T> job) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try { f.complete(job.call()); } catch (Throwable t) { f.completeExceptionally(t); }
		});
		// A job that throws surfaces here as an ExecutionException; a busy FX thread surfaces as a
		// TimeoutException after 60 seconds.
		return f.get(60, TimeUnit.SECONDS);
	}

	static void run(Callable<?> job) throws Exception { on(job); }

	static boolean waitFor(BooleanSupplier done) throws Exception {
		// Up to 300 checks 100 ms apart, about 30 seconds; it returns false rather than throwing.
		for (int i = 0; i < 300; i++) {
			if (on(done::getAsBoolean))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return (T) f.get(o);
				}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
	}

	/** The main window's log text. */
	static String log() throws Exception {
		return on(() -> ((org.fxmisc.richtext.InlineCssTextArea) get(main, "flow")).getText());
	}
}
