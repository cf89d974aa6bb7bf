package jalriMex.app;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import jalriMex.com.ssh.SSHData;
import jalriMex.com.ssh.SSHServer;

/**
 * Controller of JalriMex.fxml. It holds the controls and hands them to the tab controllers.
 */
public final class JalriMexController {
	@FXML TextField hostNameField;
	@FXML TextField hostIdField;
	@FXML Button hostIdButton;
	@FXML Button mailButton;
	@FXML TextField portField;
	@FXML ToggleButton proxyToggle;
	@FXML Button proxyButton;
	@FXML TextField userField;
	@FXML Button keyButton;
	@FXML Button keyClearButton;
	@FXML PasswordField passField;

	@FXML Button licenseButton;
	@FXML TextArea licenseArea;

	@FXML Button lmgrdButton;
	@FXML Button lmgrdLogButton;
	@FXML TextArea lmgrdArea;

	@FXML Button lmstatButton;
	@FXML TextArea lmstatArea;

	@FXML Button lmdownButton;
	@FXML TextArea lmdownArea;

	/** The window, set once the view is loaded. Dialogs take it as their owner. */
	Stage stage;

	final SSHData sshData = SSHServer.getInstance().getData();

	@FXML
	private void initialize() {
		TabController[] tabControllers = {
				new HostTabController(this),
				new LicenseTabController(this),
				new StartTabController(this),
				new StatusTabController(this),
				new StopTabController(this)};
		for (TabController tabController : tabControllers) tabController.initialize();
	}
}
