/*
 * Hooks the system notification service so that notifications posted by the package
 * se.alvolix.statusbartweak are kept out of autogrouping and are never enqueued unless their
 * extras carry the debug flag. install resolves three framework classes by name. It then attaches
 * one shared interceptor to GroupHelper's grouping methods, another to
 * NotificationRecord.setOverrideGroupKey, and a third to the two enqueue methods of
 * NotificationManagerService. The record-based interceptors identify the owner through
 * isOurNotificationRecord, while the enqueue interceptor scans its arguments with
 * extractNotificationInfo. Once every hook has been attached, later install calls do nothing.
 */
package se.alvolix.statusbartweak.runtime.features.debug;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;

/**
 * Disables autogroup for the module's own notifications and drops the module's
 * non-debug notifications at enqueue time.
 */
final class DebugNotificationAutoGroupController {
	private static final String CLASS_GROUP_HELPER =
			"com.android.server.notification.GroupHelper";
	private static final String CLASS_NOTIFICATION_MANAGER_SERVICE =
			"com.android.server.notification.NotificationManagerService";
	private static final String CLASS_NOTIFICATION_RECORD =
			"com.android.server.notification.NotificationRecord";
	/**
	 * Boolean key read from Notification.extras; when it is true, a notification from the module
	 * counts as a debug one and is still allowed through enqueue.
	 */
	private static final String EXTRA_DEBUG_NOTIFICATION =
			"sbt_debug_notification";

	private final RuntimeContext runtimeContext;
	/**
	 * Set only after all hooks are attached, so an install that stops early because a class is
	 * missing can be retried by a later call.
	 */
	private boolean hooksInstalled;

	DebugNotificationAutoGroupController(RuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
	}

	void install(ClassLoader classLoader) {
		if (hooksInstalled) {
			return;
		}

		Class<?> groupHelper = ReflectionSupport.findClassIfExists(CLASS_GROUP_HELPER, classLoader);
		Class<?> notificationRecord =
				ReflectionSupport.findClassIfExists(CLASS_NOTIFICATION_RECORD, classLoader);
		Class<?> notificationManagerService =
				ReflectionSupport.findClassIfExists(CLASS_NOTIFICATION_MANAGER_SERVICE, classLoader);
		// All three classes are required; if any is absent, nothing is hooked and hooksInstalled
		// stays false.
		if (groupHelper == null || notificationRecord == null || notificationManagerService == null) {
			runtimeContext.logWarning("Debug notification autogroup hook target missing", null);
			return;
		}

		// Shared by every GroupHelper method and assumes the first argument is the record. For the
		// module's own records it skips the original method, returning false from boolean methods
		// (so a check like shouldAutoGroup answers no) and null otherwise.
		XposedInterface.Hooker skipByRecordHooker = chain -> {
			if (chain.getArgs().isEmpty() || !isOurNotificationRecord(chain.getArg(0))) {
				return chain.proceed();
			}

			Executable executable = chain.getExecutable();
			if (executable instanceof Method && ((Method) executable).getReturnType() == boolean.class) {
				return false;
			}
			return null;
		};

		// hookIfExists silently skips any name the class does not declare, so only the names
		// present are intercepted.
		hookIfExists(groupHelper, "onNotificationPosted", skipByRecordHooker);
		hookIfExists(groupHelper, "onNotificationRemoved", skipByRecordHooker);
		hookIfExists(groupHelper, "maybeGroup", skipByRecordHooker);
		hookIfExists(groupHelper, "maybeUngroup", skipByRecordHooker);
		hookIfExists(groupHelper, "autoGroup", skipByRecordHooker);
		hookIfExists(groupHelper, "autogroup", skipByRecordHooker);
		hookIfExists(groupHelper, "maybeAutoGroup", skipByRecordHooker);
		hookIfExists(groupHelper, "shouldAutoGroup", skipByRecordHooker);
		hookIfExists(groupHelper, "isEligibleForAutoGroup", skipByRecordHooker);

		// Here the record is the receiver rather than an argument; for the module's records the
		// group key override is dropped without calling the original.
		hookIfExists(notificationRecord, "setOverrideGroupKey", chain -> {
			if (isOurNotificationRecord(chain.getThisObject())) {
				return null;
			}
			return chain.proceed();
		});

		// Lets through anything that cannot be identified, that belongs to another package or that
		// carries the debug extra. The module's other notifications are dropped, with false for
		// boolean overloads and null otherwise.
		XposedInterface.Hooker enqueueHooker = chain -> {
			NotificationInfo info = extractNotificationInfo(chain.getArgs().toArray());
			if (info == null
					|| !"se.alvolix.statusbartweak".equals(info.packageName)
					|| info.isDebugNotification()) {
				return chain.proceed();
			}
			Executable executable = chain.getExecutable();
			if (executable instanceof Method && ((Method) executable).getReturnType() == boolean.class) {
				return false;
			}
			return null;
		};
		hookIfExists(notificationManagerService, "enqueueNotificationInternal", enqueueHooker);
		hookIfExists(notificationManagerService, "enqueueNotificationInternalLocked", enqueueHooker);

		hooksInstalled = true;
	}

	/**
	 * Hooks every declared overload with the given name, including private ones after
	 * setAccessible. Inherited methods are not searched because getDeclaredMethods covers only the
	 * class itself.
	 */
	private void hookIfExists(Class<?> target,
							  String methodName,
							  XposedInterface.Hooker hooker) {
		for (Method method : target.getDeclaredMethods()) {
			if (!methodName.equals(method.getName())) {
				continue;
			}
			method.setAccessible(true);
			runtimeContext.getFramework().hook(method).intercept(hooker);
		}
	}

	/**
	 * Scans the arguments in order. A StatusBarNotification, or a record whose getSbn returns one,
	 * ends the scan and supplies both package and notification. Otherwise the first Notification
	 * and first String are kept, and a record's getPackageName/getNotification results overwrite
	 * them. Example: args ("pkg", 5, notification) give package "pkg" with that notification.
	 * Returns null if either part is still missing.
	 */
	private NotificationInfo extractNotificationInfo(Object[] args) {
		StatusBarNotification sbn = null;
		Notification notification = null;
		String packageName = null;

		for (Object arg : args) {
			if (arg instanceof StatusBarNotification) {
				sbn = (StatusBarNotification) arg;
				packageName = sbn.getPackageName();
				notification = sbn.getNotification();
				break;
			}
			if (arg instanceof Notification && notification == null) {
				notification = (Notification) arg;
			}
			if (arg instanceof String && packageName == null) {
				packageName = (String) arg;
			}
			// Records are recognised by class name substring, so subclasses or similarly named
			// classes also match.
			if (arg != null && arg.getClass().getName().contains("NotificationRecord")) {
				Object recordSbn = ReflectionSupport.invokeMethod(arg, "getSbn");
				if (recordSbn instanceof StatusBarNotification) {
					sbn = (StatusBarNotification) recordSbn;
					packageName = sbn.getPackageName();
					notification = sbn.getNotification();
					break;
				}
				Object recordPkg = ReflectionSupport.invokeMethod(arg, "getPackageName");
				if (recordPkg instanceof String) {
					packageName = (String) recordPkg;
				}
				Object recordNotif = ReflectionSupport.invokeMethod(arg, "getNotification");
				if (recordNotif instanceof Notification) {
					notification = (Notification) recordNotif;
				}
			}
		}

		if (notification == null && sbn != null) {
			notification = sbn.getNotification();
		}
		if (packageName == null || notification == null) {
			return null;
		}

		// Missing extras or an absent key both count as not debug.
		boolean dbg = false;
		Bundle extras = notification.extras;
		if (extras != null && extras.getBoolean(EXTRA_DEBUG_NOTIFICATION, false)) {
			dbg = true;
		}
		return new NotificationInfo(packageName, dbg);
	}

	/**
	 * Resolves the package in three steps: a real StatusBarNotification from getSbn, then a
	 * reflective getPackageName on whatever getSbn returned, then getPackageName on the record
	 * itself. A null record or any other package gives false.
	 */
	private boolean isOurNotificationRecord(Object record) {
		if (record == null) {
			return false;
		}

		Object recordSbn = ReflectionSupport.invokeMethod(record, "getSbn");
		if (recordSbn instanceof StatusBarNotification) {
			return "se.alvolix.statusbartweak"
					.equals(((StatusBarNotification) recordSbn).getPackageName());
		}

		if (recordSbn != null) {
			Object sbnPkg = ReflectionSupport.invokeMethod(recordSbn, "getPackageName");
			if (sbnPkg instanceof String) {
				return "se.alvolix.statusbartweak".equals((String) sbnPkg);
			}
		}

		Object recordPkg = ReflectionSupport.invokeMethod(record, "getPackageName");
		return recordPkg instanceof String && "se.alvolix.statusbartweak".equals((String) recordPkg);
	}

	/**
	 * Holds only what the enqueue hook needs: the owning package and whether the debug extra was
	 * set.
	 */
	private record NotificationInfo(String packageName, boolean isDebugNotification) {}
}
