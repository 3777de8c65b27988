/*
 * Holds a user's profile details as decoded by Gson. Each annotated field reads its snake_case
 * JSON key, and the unannotated fields read keys matching their property names.
 */
package ru.brivavia.users

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The nullable strings, date and flag accept missing values, while the three lists hold nested
 * skill, work and university entries.
 */
data class Info(
        @SerializedName("about_me")
        val aboutMe: String?,
        @SerializedName("work_responsibilities")
        val workResponsibilities: String?,
        @SerializedName("tag_skills")
        val tagSkills: List<TagSkill>,
        @SerializedName("birth_date")
        val birthDate: Date?,
        @SerializedName("is_hidden_year_birth_date")
        val isHiddenYearBirthDate: Boolean?,
        @SerializedName("work_experiences")
        val workExperiences: List<Work>,
        val educations: List<University>,
        val hobby: String?,
        val skills: String?,
        val languages: String?
)
