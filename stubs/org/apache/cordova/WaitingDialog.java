// Stands in for Apache Cordova 2.x's WaitingDialog, which no registry serves: the plug-ins use it only as a field's type.
package org.apache.cordova;

public class WaitingDialog {
}
