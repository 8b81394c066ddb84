/*
 * Holds one row of the factory reset table, keeping its title and result in JavaFX properties so
 * that cells bound to them update when setResult is called. A new row starts as PENDING.
 */
package com.st.Recovery;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/*
 * One row of the factory reset table: an operation's title and its result.
 */
public class Operation {
    public enum ResultStatus {
        PENDING, PASSED, FAILED, ERROR, ABORTED
    }

    private final StringProperty title;
    private final ObjectProperty<ResultStatus> result;

    public Operation(String title) {
        this.title = new SimpleStringProperty(title);
        // Every operation starts as PENDING until setResult replaces it.
        this.result = new SimpleObjectProperty<ResultStatus>(ResultStatus.PENDING);
    }

    public StringProperty titleProperty() {
        return title;
    }

    public ObjectProperty<ResultStatus> resultProperty() {
        return result;
    }

    public void setResult(ResultStatus status) {
        // Setting the property notifies its listeners on the calling thread.
        result.set(status);
    }
}
