package cz.talretro.api;


/**
 * When a toolbar action is offered: on a record, on a list, or both, and whether not while the
 * record is edited (created).
 */
public enum ActionMakesSense {
	ONLY_WITH_INSTANCE,
	ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT,
	ONLY_WITHOUT_INSTANCE,
	ONLY_WITHOUT_INSTANCE_AND_NOT_IN_CREATE,
	WITH_OR_WITHOUT_INSTANCE,
	WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT;

	public boolean isOnlyWithInstance() {
		return this == ONLY_WITH_INSTANCE;
	}

	public boolean isOnlyWithInstanceAndNotInEdit() {
		return this == ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT;
	}

	public boolean isOnlyWithoutInstance() {
		return this == ONLY_WITHOUT_INSTANCE;
	}

	public boolean isOnlyWithoutInstanceAndNotInCreate() {
		return this == ONLY_WITHOUT_INSTANCE_AND_NOT_IN_CREATE;
	}

	public boolean isWithOrWithoutInstance() {
		return this == WITH_OR_WITHOUT_INSTANCE;
	}

	public boolean isWithOrWithoutInstanceAndNotInEdit() {
		return this == WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT;
	}
}
