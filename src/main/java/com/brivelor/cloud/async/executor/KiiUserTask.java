/*
 * Runs one user-account operation against KiiUser as a Runnable task and later reports its outcome
 * through a KiiUserCallBack. The constructor fixes the operation type, the target user and the
 * string arguments. run dispatches on the type to one do* method, which checks the arguments,
 * calls KiiUser, and stores either a result in target, foundUser, memberOfGroups or ownerOfGroups,
 * or the caught exception in e. executeCompletionCallback reads those same fields, so it must run
 * after run to see a result, and setTaskId must come before any callback, since every callback
 * receives the id.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiGroup;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;

import java.util.List;

public class KiiUserTask implements KiiTask, Runnable {

	/**
	 * Selects both the work that run performs and the callback method that
	 * executeCompletionCallback invokes; the three login types share one completion callback, and
	 * so do the three find types.
	 */
	public enum TaskType {
		LOGIN,
		LOGIN_WITH_LOCALPHONE,
		LOGIN_WITH_TOKEN,
		REGISTER,
		CHANGE_PASSWORD,
		UPDATE,
		DELETE,
		REFRESH,
		RESET_PASSWORD,
		VERIFY_PHONE,
		CHANGE_PHONE,
		CHANGE_EMAIL,
		REQUEST_RESEND_PHONE_VERIFICATION_CODE,
		REQUEST_RESEND_EMAIL_VERIFICATION,
		MEMBER_OF_GROUPS,
		OWNER_OF_GROUPS,
		FIND_BY_EMAIL,
		FIND_BY_PHONE,
		FIND_BY_NAME
	}
	
	TaskType type;
	KiiUserCallBack callback;
	int taskId;
	
	/**
	 * Positional arguments as given to the constructor; with no extra constructor arguments this
	 * is an empty array, which fails every argument check below.
	 */
	Object[] arguments;
	/**
	 * Failure from the operation, or null on success; it is handed to the completion callback in
	 * either case.
	 */
	Exception e;
	
	/**
	 * User the operation acts on; the login types replace it with the user KiiUser returns, so the
	 * completion callback gets the logged-in user.
	 */
	KiiUser target;
	/**
	 * Set only by the three find types.
	 */
	KiiUser foundUser;
	
	// used to return queries
	List<KiiGroup> memberOfGroups;
	List<KiiGroup> ownerOfGroups;
	
	public KiiUserTask(TaskType type, KiiUser target, KiiUserCallBack callback, Object... objects) {
		this.type = type;
		this.callback = callback;
		this.target = target;
		this.arguments = objects;
	}

	@Override
	public void run() {
		// Each do* method catches every Exception, including a NullPointerException from a null
		// target, so a failure surfaces through e and the completion callback instead of escaping
		// run.
		switch(type) {
		case LOGIN:
			doLogin();
			break;
		case LOGIN_WITH_LOCALPHONE:
			doLoginWithLocalPhone();
			break;
		case LOGIN_WITH_TOKEN:
			doLoginWithToken();
			break;
		case REGISTER:
			doRegister();
			break;
		case CHANGE_PASSWORD:
			doChangePassword();
			break;
		case UPDATE:
			doUpdate();
			break;
		case DELETE:
			doDelete();
			break;
		case REFRESH:
			doRefresh();
			break;
		case RESET_PASSWORD:
			doResetPassword();
			break;
		case VERIFY_PHONE:
			doVerifyPhone();
			break;
		case CHANGE_PHONE:
			doChangePhone();
			break;
		case CHANGE_EMAIL:
			doChangeEmail();
			break;
		case REQUEST_RESEND_PHONE_VERIFICATION_CODE:
			doRequestResendPhoneVerificationCode();
			break;
		case REQUEST_RESEND_EMAIL_VERIFICATION:
			doRequestResendEmailVerification();
			break;
		case MEMBER_OF_GROUPS:
			doMemberOfGroups();
			break;
		case OWNER_OF_GROUPS:
			doOwnerOfGroups();
			break;
		case FIND_BY_EMAIL:
			doFindByEmail();
			break;
		case FIND_BY_PHONE:
			doFindByPhone();
			break;
		case FIND_BY_NAME:
			doFindByName();
			break;
		default:
			throw new RuntimeException("Unknown type.");
		}
	}

	private void doLogin() {
		try {
			assertLoginArguments(arguments);
			// On success the returned user replaces target; on failure target keeps its
			// constructor value and e is set.
			target = KiiUser.logIn((String)arguments[0], (String)arguments[1]);
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void doLoginWithLocalPhone() {
		try {
			assertLoginWithLocalPhoneArguments(arguments);
			target = KiiUser.logInWithLocalPhone((String)arguments[0], (String)arguments[1], (String)arguments[2]);
		} catch (Exception e) {
			this.e = e;
		}
	}

	/**
	 * Checks the stored arguments field: it must be non-null and hold exactly one element, which
	 * must be a String or null. The length check comes first, so indexing never goes out of range.
	 * Any violation throws a RuntimeException, which the calling do* method stores in e.
	 */
	private void assertOneStringArguments(Object... objects) {
		if (this.arguments == null) {
			throw new RuntimeException("Unexpected error.");
		}
		if (this.arguments.length != 1) {
			throw new RuntimeException("Unexpected error.");
		}
		if (!(this.arguments[0] instanceof String) && this.arguments[0] != null) {
			throw new RuntimeException("Unexpected error.");
		}
	}
	
	/**
	 * Same rule for exactly two elements; for example, arguments {"name", 5} passes the length
	 * check but fails on the second element, so the error is raised before any cast.
	 */
	private void assertTwoStringArguments(Object... objects) {
		if (this.arguments == null) {
			throw new RuntimeException("Unexpected error.");
		}
		if (this.arguments.length != 2) {
			throw new RuntimeException("Unexpected error.");
		}
		if (!(this.arguments[0] instanceof String) && this.arguments[0] != null) {
			throw new RuntimeException("Unexpected error.");
		}
		if (!(this.arguments[1] instanceof String) && this.arguments[1] != null) {
			throw new RuntimeException("Unexpected error.");
		}
	}
	
	/**
	 * Same rule for exactly three elements; only the local-phone login uses it.
	 */
	private void assertThreeStringArguments(Object... objects) {
		if (this.arguments == null) {
			throw new RuntimeException("Unexpected error.");
		}
		if (this.arguments.length != 3) {
			throw new RuntimeException("Unexpected error.");
		}
		if (!(this.arguments[0] instanceof String) && this.arguments[0] != null) {
			throw new RuntimeException("Unexpected error.");
		}
		if (!(this.arguments[1] instanceof String) && this.arguments[1] != null) {
			throw new RuntimeException("Unexpected error.");
		}
		if (!(this.arguments[2] instanceof String) && this.arguments[2] != null) {
			throw new RuntimeException("Unexpected error.");
		}
	}
	
	private void assertLoginWithLocalPhoneArguments(Object... objects) {
		assertThreeStringArguments(objects);
	}

	private void assertLoginArguments(Object... objects) {
		assertTwoStringArguments(objects);
	}

	private void doLoginWithToken() {
		try {
			assertLoginWithTokenArguments(arguments);
			target = KiiUser.loginWithToken((String)arguments[0]);
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void assertLoginWithTokenArguments(Object... objects) {
		assertOneStringArguments(objects);
	}

	private void doRegister() {
		try {
			assertRegisterArguments(arguments);
			// Target is not replaced here, so the register callback receives the same user object
			// that was passed to the constructor.
			target.register((String)arguments[0]);
		} catch (Exception e){
			this.e = e;
		}
	}

	private void assertRegisterArguments(Object... objects) {
		assertOneStringArguments(objects);
	}

	private void doChangePassword() {
		try {
			assertChangePasswordArguments(arguments);
			target.changePassword((String)arguments[0], (String)arguments[1]);
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void assertChangePasswordArguments(Object... objects) {
		assertTwoStringArguments(objects);
	}

	/**
	 * Update, delete and refresh take no arguments, so nothing is checked before the call.
	 */
	private void doUpdate() {
		try {
			target.update();
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void doDelete() {
		try {
			target.delete();
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void doRefresh() {
		try {
			target.refresh();
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void doResetPassword() {
		try {
			assertResetPasswordArguments(arguments);
			KiiUser.resetPassword((String)arguments[0]);
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void assertResetPasswordArguments(Object... objects) {
		assertOneStringArguments(objects);
	}

	private void doVerifyPhone() {
		try {
			assertVerifyPhoneArguments(arguments);
			target.verifyPhone((String)arguments[0]);
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void assertVerifyPhoneArguments(Object... objects) {
		assertOneStringArguments(objects);
	}

	private void doChangePhone() {
		try {
			assertChangePhoneArguments(arguments);
			// Calls the static KiiUser method rather than a method on target, so target plays no
			// part here.
			KiiUser.changePhone((String)arguments[0]);
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void assertChangePhoneArguments(Object... objects) {
		assertOneStringArguments(objects);
	}

	private void doChangeEmail() {
		try {
			assertChangeEmailArguments(arguments);
			KiiUser.changeEmail((String)arguments[0]);
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void assertChangeEmailArguments(Object... objects) {
		assertOneStringArguments(objects);
	}

	/**
	 * Neither target nor arguments are used by the two resend requests.
	 */
	private void doRequestResendPhoneVerificationCode() {
		try {
			KiiUser.requestResendPhoneVerificationCode();
		} catch (Exception e) {
			this.e = e;
		}	
	}

	private void doRequestResendEmailVerification() {
		try {
			KiiUser.requestResendEmailVerification();
		} catch (Exception e) {
			this.e = e;
		}	
	}

	private void doMemberOfGroups() {
		try {
			memberOfGroups = target.memberOfGroups();
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void doOwnerOfGroups() {
		try {
			ownerOfGroups = target.ownerOfGroups();
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void doFindByName() {
		try {
			assertOneStringArguments(arguments);
			foundUser = KiiUser.findUserByUserName((String)arguments[0]);
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void doFindByPhone() {
		try {
			assertOneStringArguments(arguments);
			foundUser = KiiUser.findUserByPhone((String)arguments[0]);
		} catch (Exception e) {
			this.e = e;
		}
	}

	private void doFindByEmail() {
		try {
			assertOneStringArguments(arguments);
			foundUser = KiiUser.findUserByEmail((String)arguments[0]);
		} catch (Exception e) {
			this.e = e;
		}
	}


	@Override
	public int getTaskId() {
		return taskId;
	}

	@Override
	public void setTaskId(int id) {
		this.taskId = id;
	}

	@Override
	public void setExeption(Exception e) {
		this.e = e;
	}

	@Override
	public Exception getException() {
		return e;
	}

	@Override
	public void executeCompletionCallback() {
		// Passes each type only the fields it fills; CHANGE_PASSWORD, for instance, gets just the
		// id and e. The find types receive target alongside foundUser. If run has not executed
		// yet, the result fields and e are still null.
		switch(type) {
		case LOGIN:
		case LOGIN_WITH_LOCALPHONE:
		case LOGIN_WITH_TOKEN:
			callback.onLoginCompleted(taskId, target, e);
			break;
		case REGISTER:
			callback.onRegisterCompleted(taskId, target, e);
			break;
		case CHANGE_PASSWORD:
			callback.onChangePasswordCompleted(taskId, e);
			break;
		case UPDATE:
			callback.onUpdateCompleted(taskId, target, e);
			break;
		case DELETE:
			callback.onDeleteCompleted(taskId, e);
			break;
		case REFRESH:
			callback.onRefreshCompleted(taskId, e);
			break;
		case RESET_PASSWORD:
			callback.onResetPasswordCompleted(taskId, e);
			break;
		case VERIFY_PHONE:
			callback.onVerifyPhoneCompleted(taskId, e);
			break;
		case CHANGE_PHONE:
			callback.onChangePhoneCompleted(taskId, e);
			break;
		case CHANGE_EMAIL:
			callback.onChangeEmailCompleted(taskId, e);
			break;
		case REQUEST_RESEND_PHONE_VERIFICATION_CODE:
			callback.onRequestResendPhoneVerificationCodeCompleted(taskId, e);
			break;
		case REQUEST_RESEND_EMAIL_VERIFICATION:
			callback.onRequestResendEmailVerificationCodeCompleted(taskId, e);
			break;
		case MEMBER_OF_GROUPS:
			callback.onMemberOfGroupsCompleted(taskId, target, memberOfGroups, e);
			break;
		case OWNER_OF_GROUPS:
			callback.onOwnerOfGroupsCompleted(taskId, target, ownerOfGroups, e);
			break;
		case FIND_BY_EMAIL:
		case FIND_BY_PHONE:
		case FIND_BY_NAME:
			callback.onFindCompleted(taskId, target, foundUser, e);
			break;
		default:
			throw new RuntimeException("Unknown type.");
		}
	}

	/**
	 * Start and cancel callbacks carry only the task id and read no result fields.
	 */
	@Override
	public void executeStartCallback() {
		callback.onTaskStart(taskId);
	}

	@Override
	public void executeCancelCallback() {
		callback.onTaskCancel(taskId);
	}

}
