/*
 * Base for study configurations. Each one is constructed with a uid and carries @MaintainUID.
 */
package com.mitetia.application.chart.studies;

import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.MaintainUID;

@MaintainUID
public abstract class StudyConfigurable extends Configurable {

    protected StudyConfigurable(String uid) {
        super(uid);
    }

}
