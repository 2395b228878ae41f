package build.plinto.intellij.project

import build.plinto.intellij.Plinto
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.project.AbstractExternalEntityData
import com.intellij.serialization.PropertyMapping

/**
 * A JDK the import discovered, carried in the model; [projectSdk] flags
 * whether it is the project SDK.
 */
@Suppress("Serial")
data class PlintoJdkData @PropertyMapping("name", "home", "version", "projectSdk") constructor(
  val name: String,
  val home: String,
  val version: String,
  val projectSdk: Boolean,
) : AbstractExternalEntityData(Plinto.SYSTEM_ID) {
  /**
   * Keys with lower weights are processed first, so this data is applied after any lower-weight
   * keys.
   */
  companion object {
    /** 60 is the processing weight of this data key. */
    val KEY: Key<PlintoJdkData> = Key.create(PlintoJdkData::class.java, 60)
  }
}
