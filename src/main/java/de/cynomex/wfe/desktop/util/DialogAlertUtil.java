/*
 * Shows modal JavaFX alerts that block until the user closes them; showAndWait must be called on
 * the JavaFX application thread.
 */
package de.cynomex.wfe.desktop.util;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class DialogAlertUtil {

    public static void showAlert(Alert.AlertType alertType, String title,String content){
        Alert alert  = new Alert(alertType);
        alert.setTitle(title);
        alert.setContentText(content);
        alert.showAndWait();
    }

    public static boolean showConfirmAlert(String title, String content) {

        Alert alert  = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setContentText(content);

        // Returns true only for the OK button; Cancel or any other button gives false.
        Optional<ButtonType> result = alert.showAndWait();
        if(result.get() == ButtonType.OK){
            return true;
        }else{
            return false;
        }
    }
}
