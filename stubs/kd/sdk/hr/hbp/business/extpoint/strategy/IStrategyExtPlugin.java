// Stand-in for the SDK's HR business-unit strategy extension point: a plugin may replace the HRBU found.
package kd.sdk.hr.hbp.business.extpoint.strategy;

public interface IStrategyExtPlugin {

    default void onGetHRBUFromManageEmpStrategyForExt(HRBUStrategyEventArgs eventArgs) {
    }

    default void onGetHRBUFromManageOrgStrategyForExt(HRBUStrategyEventArgs eventArgs) {
    }

    default void onGetHRBUByBusinessTypeForExt(BusinessTypeEventArgs eventArgs) {
    }
}
