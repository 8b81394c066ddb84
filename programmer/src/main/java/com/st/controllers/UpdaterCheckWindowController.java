/*
 * Shows an updater check dialog whose label, percent text and progress bar follow PropertyChange
 * events. Each event is handled on the JavaFX thread through Platform.runLater, which updates the
 * stored message and percent and feeds the percent into a ProgressTask; updateProgressBar binds
 * the bar to that task. On close, the updater tool is launched only when the last message is not
 * one of three fixed error or initial texts, the menu index is 1, and the percent is 0 or 100.
 */
package com.st.controllers;

import com.st.updaterManager.GuiConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

public class UpdaterCheckWindowController implements Initializable, GuiConstants, PropertyChangeListener 
{
    @FXML
    private Label statusLb; 
    @FXML
    private Label percentLb;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Button OKBtn;       
    
    private int iCurrentPercent = 0;
    /**
     * The last status text shown; closeWindow compares it case-insensitively with fixed texts, so
     * changing these messages changes when the updater launches.
     */
    private String sCurrentMsg = "Check for new version of Updater...";
    
    MainWindowController oMainController = null;
    
    private ProgressTask workerTask;
    /**
     * closeWindow overwrites this from the main controller, so a value from setMenuIndex lasts
     * only until the window closes.
     */
    private int iMenuIndex = -1;                
    
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {     
      progressBar.setProgress(iCurrentPercent);
      percentLb.setText(iCurrentPercent+"%");
      statusLb.setText(sCurrentMsg);
     
      // The task holds the starting percent and does nothing until updateProgressBar runs it or
      // propertyChange calls call().
      workerTask = new ProgressTask (iCurrentPercent);
    }    

    @FXML
    private void closeWindow(ActionEvent actionEvent)
    {     
      Stage stage = (Stage) OKBtn.getScene().getWindow();
      stage.close();       
            
      if (oMainController != null)
      {
        iMenuIndex = oMainController.getMenuUpdaterIdx();
        
        if (sCurrentMsg.equalsIgnoreCase ("Connection error !") ||  
            sCurrentMsg.equalsIgnoreCase ("Check for new version of Updater...")||
            sCurrentMsg.equalsIgnoreCase ("Problem, file not found on Server"))
           return;
                
        //Check for new version
        if (iMenuIndex == 1 )
        {  
           if (iCurrentPercent == 100 || iCurrentPercent == 0 )                  
             oMainController.launchUpdaterTool();
        }           
      }     
    }
    
    public void setMainController (MainWindowController oMainCtl)
    {  
       oMainController = oMainCtl;
    }

    public void setMenuIndex (int iIdx)
    {  
       iMenuIndex = iIdx;
    }
    
    public void updateProgressBar()
    {              
       // The bar is bound before the thread starts so the first updateProgress reaches it; while
       // bound, its progress cannot be set directly.
       progressBar.progressProperty().bind(workerTask.progressProperty()); 
       new Thread(workerTask).start();       
    }    

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        Platform.runLater(new Runnable() 
        {@Override
            public void run() 
            { 
               String sentence = "";
               
               switch (event.getPropertyName()) 
               {  
                  case "Dialog_SetErrorText":
                  case "Dialog_SetText": 

                       if (event.getNewValue() instanceof String) 
                       {                                         
                          sCurrentMsg = (String) event.getNewValue();
                          statusLb.setText((String) event.getNewValue());
                       }
                       break;                         
                           
                  case "Dialog_SetErrorDialog":
                  case "Dialog_SetInfoDialog":
                  case "Dialog_SetProgressText":

                       if (event.getNewValue() instanceof String) 
                       {   
                         sentence = (String) event.getNewValue();
                         sCurrentMsg = sentence;
                         statusLb.setText(sentence);                      
                       }
                       break;       
                      
                  // Resets the task and label to 0% and records "Process finish"; a percent of 0
                  // later allows launching from closeWindow.
                  case "Dialog_SetInde":
                 
                    if(workerTask != null)
                    {   
                      workerTask.setPercent(0);
                      workerTask.call();
                    }      
                    
                    percentLb.setText("0%");
                    iCurrentPercent = 0;
                    sCurrentMsg = "Process finish";
                    break;           
               
                  case "Dialog_SetProgress":                        

                       if (event.getNewValue() instanceof Integer) 
                       {                                         
                         iCurrentPercent = (Integer)event.getNewValue();
                         percentLb.setText(iCurrentPercent+"%");                      
                        
                         
                         if(workerTask != null) 
                         {                           
                           workerTask.setPercent(iCurrentPercent);
                           // call() runs on the FX thread here and pushes the percent into the
                           // task's progress, which the bound bar shows.
                           workerTask.call();
                         }
                       }
                       break;                                    
                 }                  
            }  
        });         
   }         
     
   /**
    * call only reports the stored percent as progress out of 100, so 40 gives 0.4, and returns it.
    */
   public class ProgressTask extends Task<Integer> 
   {  
        private int iPercent;  
        
        public ProgressTask(int iPercent)
        {    
            this.iPercent = iPercent;
        }

        public void setPercent(int iPercent) 
        {
           this.iPercent = iPercent;
        }  
       
        @Override
        public Integer call() 
        {
           this.updateMessage("Starting");
           this.updateProgress(iPercent,100);                       
           return iPercent;
        }
   }   

}
