package com.st.updaterManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;

import org.apache.commons.lang3.SystemUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 
 * Utility to extract proprieties in a json format
 */

public class JsonManager {

	private JSONParser jsonParser;
	private HashMap<String, String> mapOs;
	private HashMap<String, String> mapUpdater;
	private HashMap<String, HashMap<String, String>> mapProgrammerInfo;
	private HashMap<String, HashMap<String, String>> mapUpdaterInfo;
	private String device = "";
	private String device_id = "";
	private String registrySpec = "";
	private String updaterVersion = "";
	public String prgServerVersion;
	public String updaterPackageChecksum = "";

	public JsonManager() {
		jsonParser = new JSONParser();
		mapOs = new HashMap<String, String>();
		mapProgrammerInfo = new HashMap<String, HashMap<String, String>>();
		mapUpdater = new HashMap<String, String>();
		mapUpdaterInfo = new HashMap<String, HashMap<String, String>>();
	}

	/**
	 * show error message
	 * 
	 * @param title dialog title
	 * @param text  error text
	 * @return true if the dialog was closed with a button
	 */
	private Boolean showError(String title, String text) {

		// -----------------------------------------------------------------
		// define alert box
		final Dialog<ButtonType> dialog = new Dialog<>();

		final HBox stBox = new HBox();
		stBox.setId("error");
		ImageView stImage = new ImageView(new Image(getClass().getResource("/images/ProgrammerAbout.png").toString()));
		Text stLabel = new Text(text);
		stLabel.setId("Error");
		Label dummy = new Label("     ");

		// attach image and labels to box
		stBox.getChildren().addAll(stImage, dummy, stLabel);
		// --------------------------------------------------------------------------------------
		// button type
		final ButtonType buttonType = new ButtonType("OK");

		// apply the button to the dialog
		dialog.getDialogPane().setContent(stBox);
		dialog.getDialogPane().getButtonTypes().add(buttonType);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.setTitle(title);

		// create a modal dialog
		final Optional<ButtonType> result = dialog.showAndWait();

		if (result.isPresent()) {
			return true;
		} else {
			return false;
		}
	}

	public StringBuffer readRemoteJson(String urlFile) {

		StringBuffer response = null;

		try {
			ServerAccessManage serverMng = new ServerAccessManage();
			HttpURLConnection connection = serverMng.openHttpConnexion(urlFile, ServerAccessManage.USE_GET_REQUEST_METHOD, 0);
			if (connection == null)
				return null;

			// get connection status ex 200
			int responseCode = connection.getResponseCode();
			if (responseCode != 200)
				return null;

			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				String inputLine;
				response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			}

		} catch (ConnectException e) {
			System.out.println("ConnectException : " + e.getMessage());
			e.printStackTrace();

		} catch (FileNotFoundException e) {
			System.out.println("FileNotFoundException : " + e.getMessage());
			e.printStackTrace();

		} catch (IOException e) {
			System.out.println("IOException : " + e.getMessage());
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Read the configuration file
	 * 
	 * @param urlFile url of the json file
	 * @return true if the file was read and parsed
	 */
	public boolean readProgConfigFile(String urlFile) {
		StringBuffer response = readRemoteJson(urlFile);
		if (response == null)
			return false;
		try {
			// parse the text and extract the information
			Object object = null;
			if (null != jsonParser) {
				object = jsonParser.parse(response.toString());

				// typecasting obj to JSONObject
				JSONObject jsonObject = (JSONObject) object;

				// getting operating systems
				JSONArray osJsonArray = (JSONArray) jsonObject.get("OperatingSystems");

				// for os
				for (Object obj : osJsonArray) {
					mapOs = new HashMap<String, String>();
					JSONObject jsonObj = (JSONObject) obj;
					String os = (String) jsonObj.get("OS");
					String file = (String) jsonObj.get("Zip");
					String version = (String) jsonObj.get("Version");
					mapOs.put("OS", os);
					mapOs.put("Zip", file);
					mapOs.put("Version", version);
					mapProgrammerInfo.put(os, mapOs);

					String sOsArch = Utility.getOsArch();
					if (SystemUtils.IS_OS_LINUX)
						sOsArch = Utility.getOs();
					else if (SystemUtils.IS_OS_MAC)
						sOsArch = "MacOS";

					if (os.compareToIgnoreCase(sOsArch) == 0)
						prgServerVersion = version;
				}
			}
			return true;
		} catch (ParseException e) {
			System.out.println(e.getMessage());
		}
		return false;
	}

	/**
	 * Read the master updater file
	 * 
	 * @param urlFile url of the json file
	 * @return true if the file was read and parsed
	 */
	public Boolean readUpdaterConfigFile(String urlFile) {
		StringBuffer response = readRemoteJson(urlFile);
		try {
			if (response == null)
				return false;

			// parse the text and extract the information
			Object object = jsonParser.parse(response.toString());

			// typecasting obj to JSONObject
			JSONObject jsonObject = (JSONObject) object;

			// get the updater version
			updaterVersion = (String) jsonObject.get("Version");

			// getting operating systems
			JSONArray osJsonArray = (JSONArray) jsonObject.get("OperatingSystems");

			// for os
			for (Object obj : osJsonArray) {

				mapUpdater = new HashMap<String, String>();
				JSONObject jsonObj = (JSONObject) obj;
				String os = (String) jsonObj.get("OS");
				String file = (String) jsonObj.get("Zip");
				String checkSum = (String) jsonObj.get("Checksum");
				mapUpdater.put("OS", os);
				mapUpdater.put("Zip", file);
				mapUpdater.put("Checksum", checkSum);

				String sOS = "";
				if (SystemUtils.IS_OS_WINDOWS)
					sOS = "Windows";
				else if (SystemUtils.IS_OS_MAC)
					sOS = "MacOS";
				else if (SystemUtils.IS_OS_LINUX)
					sOS = "Linux";

				if (os.compareToIgnoreCase(sOS) == 0)
					updaterPackageChecksum = checkSum;

				mapUpdaterInfo.put(os.toUpperCase(), mapUpdater);
			}
			return true;

		} catch (ParseException e) {
			System.out.println(e.getMessage());
		}
		return false;
	}

	/**
	 * Updater package information for an operating system
	 * 
	 * @param os operating system name, only its first word is used
	 * @return the OS, Zip and Checksum entries, or null if unknown
	 */
	public HashMap<String, String> getUpdaterInfo(String os) {
		os = os.split(" ")[0].toUpperCase();
		if (!mapUpdaterInfo.isEmpty() && mapUpdaterInfo.containsKey(os)) {
			return mapUpdaterInfo.get(os);
		}
		return null;
	}

	/**
	 * 
	 * @return device
	 */
	public String getDevice() {
		return device;
	}

	/**
	 * 
	 * @return updater updaterVersion
	 */
	public String getUpdaterVersion() {
		return updaterVersion;
	}
}
