// Stand-in for the SDK's privacy extension point: a plugin may supply the list of privacy signings.
package kd.sdk.hr.hbp.business.extpoint.privacy;

public interface IHRCSPrivacyExtPlugin {

    default void onGetPrivacySigningListExt(PrivacySigningEventArgs eventArgs) {
    }
}
