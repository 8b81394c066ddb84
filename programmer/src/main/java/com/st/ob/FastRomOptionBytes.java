package com.st.ob;

import com.st.api.Programmer;
import com.st.controllers.FastRomController;
import com.st.controllers.MainWindowController;
import com.st.ob.Bit.DisplayNode;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Class used to display Option Bytes depending on the selected device
 *
 */
public class FastRomOptionBytes extends VBox{
	//Arrays used to store Option Bytes categories and bits and command line corresponding
	private Peripheral periph = null;
	private ArrayList<TableView<OptionBytesModel>> tables;
	private  String writeCmd="-ob ";
	//Scrollpane use to keep the result inside of the window
	private  ScrollPane scroll;
	private  VBox vbox;
	private  HBox hbox;
	private HBox htooltip;
	private  String obCommand = "";
	private  boolean isValueLine;
	public ImageView imgNoteClipCell;
	//needed for checks
	private FastRomController fastRomController;
	private MainWindowController mainController;

	List<String> programmingOrderList = new ArrayList<>();

	Programmer programmer = Programmer.getInstance();
	int isTZEN = 0;
	public Short  deviceId   = 0;



	/**
	 * Constructor of the Option Bytes window
	 * 
	 *
	 */
	public FastRomOptionBytes(FastRomController fController, MainWindowController oMainController) {
		mainController = oMainController;
		//Set window ID
		setId("OptionBytesWindow");
		//Set css stylesheet
		getStylesheets().add(getClass().getResource("/styles/OptionBytes.css").toString());

		fastRomController = fController;
		
		//Get the selected device Id
		if(!fastRomController.getDeviceId().isEmpty()){
			deviceId = Short.parseShort(fastRomController.getDeviceId().substring(2),16);
			if(deviceId != 0){
				//Initialize Option Bytes adapter with the selected device id
				periph = OptionBytesAdapter.fastRomInitOptionBytes(deviceId);
			}
		}
		
		if(periph == null){
			//If no targets were found don't display Option Bytes
			getChildren().add(new Label("Unable to display Option Bytes"));
			//If no option bytes were found center the no option bytes label
			setAlignment(Pos.CENTER);
		}
		else{
			//If the valueLine option is checked
			isValueLine = fastRomController.setIsValueLine();
			displayOptionBytes();

			hbox = new HBox();
			htooltip = new HBox();
			//Mouse scroll warning message
			Text t = new Text("Some of the option bytes might be hidden or clipped,"
					+ "Use the mouse wheel or the touch pad to scroll down ");
			t.setFont(new Font(12.0));
			Image image =  new Image("/images/infoBubble.png");
			imgNoteClipCell = new ImageView();
			imgNoteClipCell.setImage(image);
			htooltip.setAlignment(Pos.CENTER_LEFT);
			htooltip.getChildren().addAll(imgNoteClipCell,t);
			hbox.setAlignment(Pos.CENTER_RIGHT);
			htooltip.setPadding(new Insets(0,0,-25,0));
			hbox.setSpacing(5);
			htooltip.setSpacing(5);

			getChildren().addAll(scroll,htooltip, hbox);

		}
	}

	/**
	 * Method to display Option Bytes
	 * 
	 *
	 */
	@SuppressWarnings("unchecked")
	public void displayOptionBytes(){
		tables = new ArrayList<TableView<OptionBytesModel>>();
		int numValLineOB = 0;
		int j;
		boolean isEmptyCategory = false;
		TableView<OptionBytesModel> table;
		OptionBytesModel ob;
		String bitDescription;
		scroll = new ScrollPane();
		ObservableList<OptionBytesModel> data;
		int tableHeight = 0;
		int iTotalItems, countOptionBytes = 0;
		Bit oldValues = periph.getBanks().get(0).getCategories().get(0).getBits().get(0);
		vbox = new VBox();

		//add programming order combo box choices with max 10
		for(int i = 0; i < periph.getBanks().size(); i++) {
			for (j = 0;j < periph.getBanks().get(i).getCategories().size();j++) {
				for (int k = 0;k < periph.getBanks().get(i).getCategories().get(j).getBits().size();k++){
					countOptionBytes++;
				}
			}
		}
		iTotalItems = countOptionBytes;
		if(countOptionBytes > 10) iTotalItems = 10;

		for (int iIdx = 0;iIdx < iTotalItems;iIdx++) {
			programmingOrderList.add(Integer.toString(iIdx + 1));
		}
		programmingOrderList.add("Last");

		//Add a table for each category
		for(int i = 0; i < periph.getBanks().size(); i++) {
			for (j = 0;j < periph.getBanks().get(i).getCategories().size();j++)  {
				numValLineOB = 0;
				for (int x = 0;x < periph.getBanks().get(i).getCategories().get(j).getBits().size();x++) {
					if (periph.getBanks().get(i).getCategories().get(j).getBits().get(x).getValLine() == 1) numValLineOB++;
				}
				if(isEmptyCategory) periph.getBanks().get(i).getCategories().remove(j);
				//On these devices the values of the first bit depend on TZEN
				if(deviceId == 0x472 || deviceId == 0x482 || deviceId == 0x481) {
					for (int l = 0; l < periph.getBanks().get(i).getCategories().get(j).getBits().size(); l++) {
						if(isTZEN == 0) {
							if(!periph.getBanks().get(i).getCategories().get(j).getBits().get(l).getName().equalsIgnoreCase("TZEN")) {
								isTZEN = 0;
							} else {
								isTZEN = periph.getBanks().get(i).getCategories().get(j).getBits().get(l).getBitValue();
								break;
							}
						}
					}

					if (isTZEN == 0 && periph.getBanks().get(i).getCategories().get(j).getName().equalsIgnoreCase("User Configuration")) {
						if(periph.getBanks().get(0).getCategories().get(0).getBits().get(0).getValues().size() > 3)
							periph.getBanks().get(0).getCategories().get(0).getBits().get(0).getValues().remove(1);
					} else {
						if (isTZEN == 1 && periph.getBanks().get(i).getCategories().get(j).getName().equalsIgnoreCase("User Configuration")) {
							if(periph.getBanks().get(0).getCategories().get(0).getBits().get(0).getValues().size() < 4) {
								periph.getBanks().get(0).getCategories().get(0).getBits().set(0, oldValues);
							}
						}
					}
				}
				
	
				
				
				int maxCount = 0;
				//display Option Bytes category table if value line is enabled and value line OB are found or if value line isn't checked
				if(isValueLine && numValLineOB != 0 || !isValueLine) {
					table = prepareTable(periph.getBanks().get(i).getCategories().get(j).getName());
					data = FXCollections.observableArrayList();
					table.setItems(data);
					TableColumn<OptionBytesModel,Bit> val = (TableColumn<OptionBytesModel, Bit>) table.getColumns().get(1);
					val.setCellFactory(new Callback<TableColumn<OptionBytesModel, Bit>, TableCell<OptionBytesModel, Bit>>() {
						@Override public TableCell<OptionBytesModel, Bit> call( TableColumn<OptionBytesModel, Bit> p ){
							//Initialize OptionBytesCell to display the applicable editing box (ComboBox, CheckBox, TextField)
							return new OptionBytesCell();
						}
					});
					bitDescription="";

					for (int k = 0;k < periph.getBanks().get(i).getCategories().get(j).getBits().size();k++) {
						//Adaptive formatting
						bitDescription = periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDescription();
						bitDescription = bitDescription.isEmpty() ? bitDescription : bitDescription + "\n";
						bitDescription = bitDescription.replace(". ", "\n");

						if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay() == DisplayNode.CHECKBOX) {
							bitDescription = bitDescription.isEmpty() ? bitDescription : bitDescription + "\n";
							for (int l = 0;l < periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().size();l++) {
								String valueDescription = periph.getBanks().get(i).getCategories().get(j).getBits()
										.get(k).getValues().get(l).getDescription();
								String newString = new String();
								for(int ii=0;ii<valueDescription.length();ii++) {
									newString +=valueDescription.charAt(ii);
									if(valueDescription.charAt(ii) == '.'){
										if(valueDescription.length()>100){
											newString+= "\n                    ";
										}
									}
								}
								valueDescription=newString;
								if (periph.getBanks().get(i).getCategories().get(j).getBits()
										.get(k).getValues().get(l).getValue() == 0 && !valueDescription.isEmpty()) valueDescription = "Unchecked : " + valueDescription + "\n";
								if (periph.getBanks().get(i).getCategories().get(j).getBits()
										.get(k).getValues().get(l).getValue() == 1 && !valueDescription.isEmpty()) valueDescription = "Checked     : " + valueDescription + "\n";
								bitDescription += valueDescription;						  
							}
						} 
						else if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay() == DisplayNode.COMBOBOX) {
							//Fill bitDescription with values for combobox
							for (int l = 0;l < periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().size();l++) {
								String valueDescription = Integer.toHexString(periph.getBanks().get(i).getCategories().get(j).getBits()
										.get(k).getValues().get(l).getValue()).toUpperCase() + " : "
										+ periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getDescription() + "\n";

								bitDescription += valueDescription;
							}
						} 

						if(!isValueLine || (isValueLine && periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValLine() == 1)) {
							ob = new OptionBytesModel(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName(), 
									periph.getBanks().get(i).getCategories().get(j).getBits().get(k),
									bitDescription, programmingOrderList);
							data.add(ob);
						}

						int count = bitDescription.length() - bitDescription.replace("\n", "").length();
						//find the maximum number of \n in description for a specific table
						maxCount = count > maxCount ? count : maxCount ;

						tableHeight += maxCount + 4;



						if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay() == DisplayNode.TEXTFIELDS) {
							//Widen the value column for the two text fields
							table.getColumns().get(1).prefWidthProperty().bind(table.widthProperty().multiply(0.3));
							table.getColumns().get(2).minWidthProperty().bind(table.widthProperty().multiply(.535));

						}
					}


					TitledPane tPane = new TitledPane(periph.getBanks().get(i).getCategories().get(j).getName(), table); 
					tPane.setExpanded(false);
					tPane.prefWidthProperty().bind(widthProperty().add(-2));
					//adjusting the tag heights
					table.prefHeightProperty().bind(table.fixedCellSizeProperty().multiply(Bindings.size(table.getItems())).add(70 + tableHeight*6));
					tableHeight=0;
					vbox.getChildren().add(tPane);
					VBox.setVgrow(tPane, Priority.ALWAYS);

					if(!isEmptyCategory) tables.add(table);
				}

			}  
		}
		
		scroll.setContent(vbox);            
		VBox.setVgrow(scroll, Priority.ALWAYS);
		scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

	}

	/**
	 * Method used to initialize Option Bytes category table
	 * @param category The name of the category displayed in the table
	 * @return The prepared TableView of type OptionBytesModel
	 *
	 */
	private TableView<OptionBytesModel> prepareTable(String category)  {
		TableView<OptionBytesModel> table  = new TableView<OptionBytesModel>();
		TableColumn<OptionBytesModel, String> nameCol = new TableColumn<OptionBytesModel, String>("Name");
		TableColumn<OptionBytesModel,Bit> valueCol = new TableColumn<OptionBytesModel,Bit>("Value");
		TableColumn<OptionBytesModel, String> descriptionCol = new TableColumn<OptionBytesModel, String>("Description");
		TableColumn<OptionBytesModel, List<String>> programmingOrderCol = new TableColumn<>("Programming Order");

		//Bind the table columns to the item properties
		nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
		valueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
		descriptionCol.setCellValueFactory(new PropertyValueFactory<>("description"));
		programmingOrderCol.setCellValueFactory(new PropertyValueFactory<>("programmingOrder"));

		//Prevent sorting the columns
		nameCol.setSortable(false);
		valueCol.setSortable(false);
		descriptionCol.setSortable(false);
		programmingOrderCol.setSortable(false);

		//Add columns to the OptionBytesTable
		table.getColumns().add(nameCol); 
		table.getColumns().add(valueCol);
		table.getColumns().add(descriptionCol); 
		table.getColumns().add(programmingOrderCol);

		//Column widths relative to the table width
		nameCol.prefWidthProperty().bind(table.widthProperty().multiply(0.12));
		valueCol.prefWidthProperty().bind(table.widthProperty().multiply(0.2));
		descriptionCol.minWidthProperty().bind(table.widthProperty().multiply(.5));
		programmingOrderCol.prefWidthProperty().bind(table.widthProperty().multiply(0.17));

		//Set table style
		valueCol.setStyle( "-fx-padding: 8;" );
		programmingOrderCol.setStyle( "-fx-padding: 8;" );


		nameCol.setCellFactory(new Callback<TableColumn<OptionBytesModel, String>, TableCell<OptionBytesModel, String>>() {
			@Override public TableCell<OptionBytesModel, String> call( TableColumn<OptionBytesModel, String> p ){
				TableCell<OptionBytesModel, String> t = new TableCell<OptionBytesModel, String>(){

					@Override
					public void updateItem(String item, boolean empty){
						super.updateItem(item, empty);
						setText(empty ? null : getItem() == null ? "" : getItem().toString());
						setWrapText(true);
					}
				};
				t.setAlignment(Pos.BASELINE_CENTER);
				return t;
			}
		});
		descriptionCol.setCellFactory(new Callback<TableColumn<OptionBytesModel, String>, TableCell<OptionBytesModel, String>>() {
			@Override public TableCell<OptionBytesModel, String> call( TableColumn<OptionBytesModel, String> p ){
				TableCell<OptionBytesModel, String> t = new TableCell<OptionBytesModel, String>(){

					@Override
					public void updateItem(String item, boolean empty){
						super.updateItem(item, empty);
						setText(empty ? null : getItem() == null ? "" : getItem().toString());
						setWrapText(true);

					}
				};
				t.setAlignment(Pos.CENTER_LEFT);
				return t;			
			}
		});

		// Programming Order Column Factory as ComboBox
		programmingOrderCol.setCellFactory(column -> new TableCell<OptionBytesModel,List<String>> () {
			private final ComboBox comboBox = new ComboBox();
			{
				comboBox.setOnAction(
						event -> {
							String selectedValue = (String) comboBox.getSelectionModel().getSelectedItem();
							System.out.println("selectedValue: " + selectedValue);
							commitEdit(programmingOrderList);
							OptionBytesModel optionBytesModel = (OptionBytesModel)getTableRow().getItem();
							if (optionBytesModel != null && !programmingOrderList.isEmpty() && selectedValue != null) {
								optionBytesModel.setProgrammingOrder(programmingOrderList);
								optionBytesModel.setSelectedOption(selectedValue);
							}
						}
						);
			}
			@Override
			protected void updateItem(List<String> item, boolean empty){
				super.updateItem(item, empty);
				if (empty || item == null) setGraphic(null);
				else {
					comboBox.getItems().clear();

					OptionBytesModel model = (OptionBytesModel)getTableRow().getItem();
					if (model == null) {
						comboBox.setItems(FXCollections.observableArrayList());
					} else {  

						comboBox.setItems(FXCollections.observableArrayList(model.getProgrammingOrder()));
						String selectedOption = model.getSelectedOption();
						if(selectedOption != null && comboBox.getItems().contains(selectedOption)){
							comboBox.getSelectionModel().select(selectedOption);
						} else if(category.equals("Read Out Protection")){
							comboBox.getSelectionModel().selectLast();
						} else {
							comboBox.getSelectionModel().selectFirst();
						}
						model.setSelectedOption((String) comboBox.getSelectionModel().getSelectedItem());
					}
					setGraphic(comboBox);
					setAlignment(Pos.CENTER);
				}

			}
		}); 
		table.setRowFactory(new Callback<TableView<OptionBytesModel>, TableRow<OptionBytesModel>>() {  
			@Override  
			public TableRow<OptionBytesModel> call(TableView<OptionBytesModel> tableView) {  
				final TableRow<OptionBytesModel> row = new TableRow<>();
				ChangeListener<Boolean> highListener = (obs, wasHigh, isNowHigh) -> row.getIndex();

				//Row height follows the number of description lines
				row.itemProperty().addListener((obs, oldItem, newItem) -> {
					if (newItem == null) {
						row.setMinHeight(1);
					} else {
						String[] descNumberLines = newItem.getDescription().split("\n");
						row.setMinHeight(descNumberLines.length * 20);
						table.setMinHeight(descNumberLines.length * 25);							

					}  
				});
				return row ;  
			}  
		}
			);	
		//Set table id
		table.setId("OBTable");
		table.setEditable(true);


		//Disable row selection
		table.setSelectionModel(null);

		//Prevent sorting the columns
		nameCol.setSortable(false);
		valueCol.setSortable(false);            
		descriptionCol.setSortable(false);
		programmingOrderCol.setSortable(false);

		return table;
	}


	/**
	 * Returns the Option Bytes command line built by loadOptionBytesInfo
	 * @return The Option Byte(s) command line previously extracted
	 *
	 */
	public String getObCommand() {
		return obCommand;
	}

	public String[][] loadOptionBytesOrder() {
		List<String[]> data = new ArrayList<>();
		for (TableView<OptionBytesModel> table : tables) {
			for (int i = 0; i < table.getItems().size(); ++i) {
				//Iterate over total table items
				OptionBytesModel row = table.getItems().get(i);
				String[] rowData = new String[2]; 
				rowData[0] = row.getName();
				rowData[1] = row.getSelectedOption();
				data.add(rowData);
			}    
		}       
		return data.toArray(new String[0][0]);
	}

	/**
	 * Method used to build the text of the read OB
	 *
	 */	
	public String loadOptionBytesInfo() {
		String optionBytesInfo = "";
		String hex = "";
		if(periph == null)
			return optionBytesInfo;
		//Pre-process OB command
		for(int i = 0; i < periph.getBanks().size(); i++) {
			for (int j = 0;j < periph.getBanks().get(i).getCategories().size();j++) {

				optionBytesInfo += periph.getBanks().get(i).getCategories().get(j).getName();
				optionBytesInfo += "\n";
				for (int k = 0;k < periph.getBanks().get(i).getCategories().get(j).getBits().size();k++) {
					optionBytesInfo += "	";							
					optionBytesInfo += periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName();
					optionBytesInfo += " ";

					//Only add command if bit name isn't reserved
					if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName().compareToIgnoreCase("Res.") != 0) {
						//Create command to program Option Bytes
						obCommand += periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName();
						obCommand += "="; 
					}

					hex = Integer.toHexString(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getBitValue());
					//Check if Option Byte(s) corresponds to a checkbox or combo box
					if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay() == DisplayNode.CHECKBOX) {   					
						if(hex.equals("0")) {
							optionBytesInfo += "[ ] '0' "+"\"Unchecked : ";
							//Skip reserved bits
							if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName().compareToIgnoreCase("Res.") != 0) //Create command to program Option Bytes
								obCommand += "0 ";							

							for (int l = 0;l < periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().size();l++) {
								if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getValue() == 0) {
									optionBytesInfo += periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getDescription() + "\"";
									break;
								}
							}
						}
						else {
							optionBytesInfo += "[x] '1' "+"\"Checked : ";
							//Skip reserved bits
							if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName().compareToIgnoreCase("Res.") != 0) //Create command to program Option Bytes
								obCommand += "1 ";							

							for (int l = 0;l < periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().size();l++) {
								if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getValue() != 0) {
									optionBytesInfo += periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getDescription() + "\"";
									break;
								}
							}
						}
					}
					//If an editable field check what type it is
					else if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDisplay() == DisplayNode.COMBOBOX) {

						optionBytesInfo += "0x"+ hex.toUpperCase() + " \"";      						

						//Skip reserved bits
						if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName().compareToIgnoreCase("Res.") != 0) {
							//Create command to program Option Bytes
							//Values with hex letters are kept as is, others are padded to two digits
							if(hex.matches(".*[a-zA-Z]+.*")){
								obCommand += "0x" + hex.toUpperCase();
							}
							else{
								obCommand += "0x" + String.format("%02X",Integer.parseInt(hex,16 ));	
							}

							obCommand += " ";
						}

						for (int l = 0;l < periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().size();l++) {
							if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getValue() == periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getBitValue()) {
								optionBytesInfo += periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getValues().get(l).getDescription() + "\"";
								break;
							}
						}
					}
					else {
						optionBytesInfo += "0x"+hex.toUpperCase() + " \"";						
						//Don't create command for reserved bits
						if(periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getName().compareToIgnoreCase("Res.") != 0) {
							//Create command to program Option Bytes
							obCommand += "0x" + hex.toUpperCase(); 
							obCommand += " "; 
						}

						//Add description at the end as for a text box field there is only one possible value
						optionBytesInfo += periph.getBanks().get(i).getCategories().get(j).getBits().get(k).getDescription() + "\"";
					}		

					optionBytesInfo += "\n";
				}				
			}
		}
		return optionBytesInfo;           		
	}

	/**
	 * Class used to create Option Bytes cell depending on it's value type.
	 * If the value is numeric or is given by a value table a combo box is used [combobox]
	 * If the value is a single bit a check box is used and if the value is equation based a combination of two text fields is used [two textfields]
	 * If the value is text field type an editable text field is used [textfield]
	 *
	 */
	private class OptionBytesCell extends TableCell<OptionBytesModel,Bit>{
		//Class attributes
		private CheckBox check;
		//Used to generate events only when there is a change of value otherwise events are handle to often
		private ChangeListener<Boolean> listener;
		private ComboBox<String> combo, orderCombo;
		private ChangeListener<String> handler;
		private TextField text1;
		private TextField text2;
		private HBox hbox;
		private ChangeListener<String> text1Listener = null;
		private ChangeListener<String> text2Listener = null;
		private TextField text;


		/**
		 * Updates the cell with the control matching the value type of the bit.
		 * If the value is numeric or is given by a value table a combo box is used [combobox]
		 * If the value is a single bit a check box is used and if the value is equation based a combination of two text fields is used [two textfields]
		 * If the value is text field type an editable text field is used [textfield]
		 *
		 */
		@Override 
		//Allows us to override updateItem in TableCell which is used to get data from our model
		protected void updateItem(Bit item, boolean empty) {
			super.updateItem(item, empty);

			if(item != null) {
				if(isEmpty()) {
					//In case of empty remove text and graphic
					setText(null);
					setGraphic(null);
				}
				//Get the type of control to display for the current item and prepare the according cell
				else {
					//CheckBox cell
					if(item.getDisplay() == DisplayNode.CHECKBOX) {
						checkBoxCell();
						//If bit value equals zero uncheck
						if(item.getBitValue() == 0)
							check(false);
						//If bit value not equals zero check
						else
							check(true);
						//Display created check box
						setGraphic(check);

					}
					//ComboBox cell
					else if(item.getDisplay() == DisplayNode.COMBOBOX) {
						comboBoxCell();
						for (int i = 0;i < item.getValues().size();i++)
							combo.getItems().add(Integer.toHexString(item.getValues().get(i).getValue()).toUpperCase());
						//Remove any action handler
						combo.setOnAction(null);

						//Set String group value from bit value
						combo.getSelectionModel().select(Integer.toHexString(item.getBitValue()).toUpperCase());    
						//Display created comboBox
						setGraphic(combo);
						keepComboBox(combo.getSelectionModel().getSelectedIndex());

					}
					//Two textfields cell
					else if(item.getDisplay() == DisplayNode.TEXTFIELDS) {
						
						int multiplier = item.getEquation().getMultiplier();
						int offset = item.getEquation().getOffset();
						twoTextFieldsCell(item, multiplier, offset);
						
						if(item.getName().contains("SEC_AREA")) {
							
							if(Integer.toHexString(item.getBitValue()).length() ==1) {
								
								text1.setText("0x00"+Integer.toHexString(item.getBitValue()));
							}
							else if(Integer.toHexString(item.getBitValue()).length() ==2) {
								
								text1.setText("0x0"+Integer.toHexString(item.getBitValue()));
							}
							else {
								text1.setText("0x"+Integer.toHexString(item.getBitValue()));
							}
							
							
							text2.setText("0x"+Integer.toHexString(item.getBitValue() * multiplier + offset));
							text2.setDisable(true);
						} else {
							text1.setText("0x"+Integer.toHexString(item.getBitValue()));
							text2.setText("0x"+Integer.toHexString(item.getBitValue() * multiplier + offset));
							text2.setDisable(false);
						}
						
						setGraphic(hbox);
					}
					//TextField cell
					else  {
						textFieldCell();
						text.setText("0x"+Integer.toHexString(item.getBitValue()));
						setGraphic(text);
					}
				}
			} 
		}


		/**
		 * Function used to configure the CheckBox cell, and display the correct cell in the corresponding column
		 *
		 */
		private void checkBoxCell() {

			//Create CheckBox
			check = new CheckBox();

			//Center the created CheckBox
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			setAlignment(Pos.CENTER);
			setEditable(true);
			int DEVICEid = deviceId;

			//We need to add a listener to handle value change
			listener = new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable,
						Boolean oldValue, Boolean newValue) {
					String name = (String) (getTableView().getColumns().get(0)).getCellData(getIndex());
					//Update the bit value from the checkbox state
					if(newValue)
						getItem().setBitValue(1);
					else
						getItem().setBitValue(0);
					//Tooltip with an image pointing to the reference manual
					Image imageIcon = new Image(getClass().getResourceAsStream("/images/RM0444.png"));
					Tooltip checkTooltip = new Tooltip("refer to reference manual RM0444");
					if(name.equalsIgnoreCase("nBOOT1") && DEVICEid == 0x460)
					{
						check.setTooltip(checkTooltip);
						checkTooltip.setGraphic(new ImageView(imageIcon));
					}
					//RDP is written as 0xBB when checked and 0xA5 otherwise
					if(name.equalsIgnoreCase("RDP")) {

						if(writeCmd.contains(name)) writeCmd = writeCmd.replaceFirst(name + "=(0|(0xA5)|(0xBB)) ", "");
						if(newValue)
							writeCmd += name + "=0xBB ";
						else
							writeCmd += name + "=0xA5 ";
					} else {
						name = " " + name;
						if(writeCmd.contains(name)) writeCmd = writeCmd.replaceFirst(name + "=(0|1) ", "");
						if(newValue)
							writeCmd += name + "=1 ";
						else
							writeCmd += name + "=0 ";
					}

				} 
			};
			//Add listener with previous changed method
			check.selectedProperty().addListener(listener);
		}

		/**
		 * Function used to configure the ComboBox, and display the correct cell in the corresponding column
		 *
		 */
		private void comboBoxCell() {
			//Create ComboBox
			combo = new ComboBox<String>();

			//Center the created ComboBox
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			setAlignment(Pos.CENTER);
			//Allow ComboBox editing
			setEditable(true);

			//Add change listener to set command parameter String
			handler = new ChangeListener<String>() {
				@Override public void changed(ObservableValue ov, String oldValue, String newValue) {
					String name = (String) (getTableView().getColumns().get(0)).getCellData(getIndex());
					//Remove name and value for specified OB if it exists in the command

					if(writeCmd.contains(" " + name + "=")) writeCmd = writeCmd.replaceFirst(" " + name + "=([0-9]+) ", "");

					//Add new ob command line (name and value) to writeCmd variable
					if(oldValue != null) {
						writeCmd += " " + name + "=" + Integer.parseInt(combo.getSelectionModel().getSelectedItem(),16) + " ";
					} 

					//Update the bit value from the selection
					getItem().setBitValue(Integer.parseInt(newValue,16));
				} 
			};
			//Add listener with previous changed method
			combo.valueProperty().addListener(handler);
		}

		/**
		 * Function used to configure the TextField contained in the TwoTextFields, and display the correct cell in the corresponding column
		 *
		 */

		private void twoTextFieldsCell(Bit item, int multiplier, int offset) {
			//Create text fields
			text1 = new TextField();

			text1.setMaxWidth(70);
			text2 = new TextField();
			text2.setMaxWidth(100);
			//Create a box Hbox for the textfields
			HBox hbox1 = new HBox(new Label("Value"), text1);
			hbox1.setSpacing(2);
			hbox1.setAlignment(Pos.CENTER);

			HBox hbox2 = new HBox(new Label("Address"), text2);
			hbox2.setSpacing(2);
			hbox2.setAlignment(Pos.CENTER);

			hbox = new HBox();
			hbox.setSpacing(10);
			hbox.getChildren().addAll(hbox1, hbox2);
			hbox.setAlignment(Pos.CENTER);

			//Center the created HBox
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			//Allow HBox editing
			setEditable(true);

			//Add text change listener to handle hex and dec changes in the two text fields

			text1Listener = new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable,
						String oldValue, String newValue) {

					//If the new value starts with 0x and its length greater than 2 
					if(newValue.startsWith("0x") && newValue.length() > 2) {						
						text2.textProperty().removeListener(text2Listener);
						long newInt = 0;
						try {
							newInt = Long.decode(newValue);
						} catch (NumberFormatException e) {
							return;
						}
						//Address computed from the value
						final long value =((newInt * multiplier + offset));
						//Update the address field later on the FX thread
						Platform.runLater(new Runnable(){
							@Override public void run(){
								String val=Integer.toHexString((int)value);
								int diffValSize=8-val.length();
								//Pad to 8 hex digits for a full 4 byte address
								if(val.length()<8){
									for(int i=0;i<diffValSize;i++){
										val="0"+val;
									}
								}
								text2.setText("0x" + val);
								text2.textProperty().addListener(text2Listener);
								item.setBitValue(Long.decode(newValue).intValue());
							}
						});

						if((!oldValue.isEmpty() && !newValue.equals(oldValue))){
							String name = (String) (getTableView().getColumns().get(0)).getCellData(getIndex());

							if(writeCmd.contains(name)) writeCmd = writeCmd.replaceFirst(name + "=((0x[0-9a-fA-F]{1,8})|[0-9]+) ", "");

							//Add new ob command line (name and value) to writeCmd variable
							writeCmd += name + "=" + text1.getText() + " ";
						}
					}
				}
			};

			text2Listener = new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable,
						String oldValue, String newValue) {

					//If the new value starts with 0x and its length greater than 2 
					if(newValue.startsWith("0x") && newValue.length() > 2) {					
						text1.textProperty().removeListener(text1Listener);
						int newInt = 0, remain = 0;
						try {
							newInt = Integer.decode(newValue);
						} catch (NumberFormatException e) {
							return;
						}
						//remain for windowed values
						remain = (newInt - offset)%multiplier > 0 ? 1 : 0;
						final int value = (newInt - offset)/multiplier + remain;

						//If the entered address is below the offset, the value is displayed as 0x0
						Platform.runLater(new Runnable(){
							@Override public void run(){

								if(value <0 ){
									text1.setText("0x0");
								} else if(item.getName().contains("SEC_AREA") && Integer.toHexString(value).length() ==1) text1.setText("0x00" + Integer.toHexString(value));
								else if(item.getName().contains("SEC_AREA") && Integer.toHexString(value).length() ==2) text1.setText("0x0" + Integer.toHexString(value));
								else text1.setText("0x" + Integer.toHexString(value)); 

								text1.textProperty().addListener(text1Listener);
								item.setBitValue(value);

								if((!oldValue.isEmpty() && !newValue.equals(oldValue))){
									String name = (String) (getTableView().getColumns().get(0)).getCellData(getIndex());


									if(writeCmd == null) writeCmd = "";
									//Remove name and value for specified OB if it exists in the command
									if(writeCmd.contains(name)) writeCmd = writeCmd.replaceFirst(name + "=((0x[0-9a-fA-F]{1,8})|[0-9]+) ", "");

									//Add new ob command line (name and value) to writeCmd variable
									writeCmd += name + "=" + text1.getText() + " ";
								}

							}
						});

					}
				}
			};
			//Add listener with previous changed method
			text1.textProperty().addListener(text1Listener);
			text2.textProperty().addListener(text2Listener);

			//Allow only hex values
			text1.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
				if(!newValue.matches("[0-9a-fA-F]*")) {
					text1.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			});


			//Allow only hex values
			text2.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
				if(!newValue.matches("[0-9a-fA-F]*")) {
					text2.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			});
		}

		/**
		 * Function used to configure the TextField cell, and display the correct cell in the corresponding column
		 *
		 */
		private void textFieldCell() {
			//Create text fields
			text = new TextField();
			text.setMaxWidth(100);

			//Center the created text field
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			setAlignment(Pos.CENTER);

			//Allow textfield editing
			setEditable(true);

			//Add text change listener to update the command on value change
			text.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable,
						String oldValue, String newValue) {

					//If the new value starts with 0x and its length greater than 2 
					if(newValue.startsWith("0x") && newValue.length() > 2) {	
						if(!NumberUtils.isCreatable(newValue)){
							return;
						}  
						if((!oldValue.isEmpty() && !newValue.equals(oldValue))){
							String name = (String) (getTableView().getColumns().get(0)).getCellData(getIndex());

							//Remove name and value for specified OB if it exists in the command							
							if(writeCmd.contains(name)) writeCmd = writeCmd.replaceFirst(name + "=((0x[0-9a-fA-F]{1,8})|[0-9]+) ", "");

							//Add new ob command line (name and value) to writeCmd variable
							writeCmd += name + "=" + text.getText() + " ";
						}

					}
				}
			});

			//Allow only hex values in the Text fields
			text.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
				if(!newValue.matches("[0-9a-fA-F]*")) {
					text.setText(newValue.replaceAll("[^0-9a-fA-Fx]", ""));
				}
			});



		}

		/**
		 * Method used to set checkbox value
		 * @param value The boolean used to set the value
		 *
		 */
		private void check(boolean value) {
			//The listener is removed while the value is set and re-added afterwards
			//Check if listener hasn't been initialized yet
			if(listener == null)
				return;
			check.selectedProperty().removeListener(listener);
			check.setSelected(value);
			check.selectedProperty().addListener(listener);
		}

		/**
		 * Method used to set ComboBox value
		 * @param index The int index used to select the comboBox item
		 *
		 */
		private void keepComboBox(int index) {
			//The listener is removed while the value is set and re-added afterwards
			combo.valueProperty().removeListener(handler);
			combo.getSelectionModel().select(index);
			combo.valueProperty().addListener(handler);
		}
	}
}
