package cz.talretro.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of importing a migration of companies into licence groups: success, counts and the
 * errors found, each tied to a row of the imported sheet.
 */
@XmlRootElement(name = "migration")
@XmlAccessorType(XmlAccessType.FIELD)
public class CompanyGroupMigrationResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Counts of what the import changed.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Stats implements Serializable {
		private static final long serialVersionUID = 1L;

		private int groupsCreated;
		private int companiesMoved;
		private int usersMoved;

		/** For JAXB only. */
		Stats() {
		}

		Stats(int groupsCreated, int companiesMoved, int usersMoved) {
			this.groupsCreated = groupsCreated;
			this.companiesMoved = companiesMoved;
			this.usersMoved = usersMoved;
		}

		public int getGroupsCreated() {
			return groupsCreated;
		}

		public int getCompaniesMoved() {
			return companiesMoved;
		}

		public int getUsersMoved() {
			return usersMoved;
		}
	}

	/**
	 * One problem found in the sheet.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class MigrationError implements Serializable {
		private static final long serialVersionUID = 1L;

		private Integer rowId;
		private String companyName;
		@XmlElement(name = "msg")
		@JsonProperty("msg")
		private String msgJson;

		/** For JAXB only. */
		MigrationError() {
		}

		/**
		 * @param rowId row of the sheet (0 when the error concerns the whole sheet)
		 * @param companyName company named on the row, or ""
		 * @param msg localized message
		 */
		public MigrationError(int rowId, String companyName, String msg) {
			this.rowId = rowId;
			this.companyName = companyName;
			this.msgJson = msg;
		}

		public Integer getRowId() {
			return rowId;
		}

		public String getCompanyName() {
			return companyName;
		}

		@JsonProperty("msg")
		public String getMsgJson() {
			return msgJson;
		}
	}

	private Boolean success;
	private Stats stats;
	@XmlElement(name = "error")
	private List<MigrationError> errors;

	/** For JAXB only. */
	CompanyGroupMigrationResponse() {
	}

	public CompanyGroupMigrationResponse(boolean success, int groupsCreated, int companiesMoved, int usersMoved) {
		this(success, groupsCreated, companiesMoved, usersMoved, new ArrayList<>());
	}

	public CompanyGroupMigrationResponse(boolean success, int groupsCreated, int companiesMoved, int usersMoved,
			List<MigrationError> errors) {
		this.success = success;
		this.stats = new Stats(groupsCreated, companiesMoved, usersMoved);
		this.errors = errors;
	}

	public Boolean getSuccess() {
		return success;
	}

	public Stats getStats() {
		return stats;
	}

	public List<MigrationError> getErrors() {
		return errors;
	}
}
