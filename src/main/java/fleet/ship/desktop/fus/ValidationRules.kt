package fleet.ship.desktop.fus

import fleet.reporting.fus.api.ValidationRuleProducer
import fleet.ship.desktop.FreezeReports

/** The ship's FUS rules: a freeze report must carry a non-negative duration and the name of the slow change; other groups pass. */
fun validationRuleProducer(): ValidationRuleProducer = { group ->
  if (group == FreezeReports.freezeEvent.group) {
    { data -> ((data.fields["durationMs"] as? Long) ?: -1) >= 0 && data.fields["name"] is String }
  }
  else {
    { true }
  }
}
