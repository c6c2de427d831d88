/*
 * Describes one access permission as an entity string, an operation string and a
 * PermissionSelector, and converts between bit flags and comma-separated names. Entity and
 * operation flags are single bits whose all-set masks collapse to the wildcard "*".
 * entitiesFromFlags and operationFromFlags turn a mask into text, and flagsFromOperation turns
 * operation text back into a mask. toString joins the three parts with ':' into one permission
 * string.
 */
package com.qualevik.identityx.rest.model.pojo;

public class Permission {
	
	/**
	 * Operation flags are distinct single bits, so any set of operations fits in one int;
	 * ALL_OPERATIONS at 63 is 1+2+4+8+16+32, all six bits.
	 */
	public static final int CREATE = 1;
	public static final int UPDATE = 1 << 1;
	public static final int GET = 1 << 2;
	public static final int DELETE = 1 << 3;
	public static final int BLOCK = 1 << 4;
	public static final int UNBLOCK = 1 << 5;
	public static final int ALL_OPERATIONS = 63;
	
	/**
	 * Both lists use a comma, and "*" stands for every entity or every operation in the text
	 * forms.
	 */
	public static final String operationSeparator = ",";
	public static final String entitySeparator = ",";
	public static final String entityNameAll = "*";
	public static final String operationsAll = "*";
    
	/**
	 * Enum names match the int flag constants below one for one; entitiesFromFlags writes these
	 * enum names as its text.
	 */
	public static enum EntityNameEnum {	
		Application,
		Audit,
		AuthenticationRequest,
		Authenticator,
		SystemAuthenticatorType,
		Policy,
		RegistrationChallenge,
		Registration,
		Role,
		Sponsorship,
		AuthenticatorType,
		Tenant,
		Token,
		User,
		Configuration,
		AuthenticationRequestSensitiveData,
		AuthenticatorSensitiveData,
		UserSensitiveData,
		Statistics,
		SponsorshipSensitiveData,
		DataSampleSensitiveData,
		Enrollment,
		DataSample
	}
	
	/**
	 * Entity flags occupy bits 0 through 22; All_Entities is 2^23 - 1 = 8388607, the union of all
	 * twenty-three.
	 */
	public static final int Application = 1;
	public static final int Audit = 1 << 1;
	public static final int AuthenticationRequest = 1 << 2;
	public static final int Authenticator = 1 << 3;
	public static final int SystemAuthenticatorType = 1 << 4;
	public static final int Policy = 1 << 5;
	public static final int RegistrationChallenge = 1 << 6;
	public static final int Registration = 1 << 7;
	public static final int Role = 1 << 8;
	public static final int Sponsorship = 1 << 9;
	public static final int AuthenticatorType = 1 << 10;
	public static final int Tenant = 1 << 11;
	public static final int Token = 1 << 12;
	public static final int User = 1 << 13;
	public static final int Configuration = 1 << 14;
	public static final int AuthenticationRequestSensitiveData = 1 << 15;
	public static final int AuthenticatorSensitiveData = 1 << 16;
	public static final int UserSensitiveData = 1 << 17;
	public static final int Statistics = 1 << 18;
	public static final int SponsorshipSensitiveData = 1 << 19;
	public static final int DataSampleSensitiveData = 1 << 20;
	public static final int Enrollment = 1 << 21;
	public static final int DataSample = 1 << 22;
	public static final int All_Entities = 8388607;
	
	/**
	 * ALL has no flag of its own: flagsFromOperation skips it, and "*" is the text form for every
	 * operation.
	 */
	public static enum OperationTypeEnum {
		CREATE,
		UPDATE,
		DELETE,
		GET,
		BLOCK,
		UNBLOCK,
		ALL
	}
	
	public static final String permissionPartsSeparator = ":";
	
	/**
	 * A new Permission defaults to all entities, all operations and a generic selector, so its
	 * toString is "*:*:*".
	 */
	private String entity = entityNameAll;
	private String operation = operationsAll;
	private PermissionSelector permissionSelector = new PermissionSelector();
	
	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getOperation() {
		// Strips all whitespace on every read, so a stored "GET, UPDATE" is returned as
		// "GET,UPDATE"; the field itself keeps the spaces.
		return operation.replaceAll("\\s", "");
	}
	
	public void setOperation(String operation) {
		this.operation = operation;
	}
	
	/**
	 * A mask holding every entity bit returns "*" at once, even if bits above 22 are also set.
	 * Otherwise each set bit appends its enum name and a comma, in bit order; 257 (Application 1
	 * plus Role 256) yields "Application,Role". A mask of 0 returns an empty string.
	 */
	public static String entitiesFromFlags(int entity) {
		String value = "";
		
		if((entity & All_Entities) == All_Entities) {
			return entityNameAll;
		}
		
		// This first branch assigns instead of appending, which gives the same result because
		// value starts empty.
		if((entity & Application) == Application) {
			value = EntityNameEnum.Application + entitySeparator;
		}

		if((entity & Audit) == Audit) {
			value += EntityNameEnum.Audit + entitySeparator;
		}

		if((entity & AuthenticationRequest) == AuthenticationRequest) {
			value += EntityNameEnum.AuthenticationRequest + entitySeparator;
		}

		if((entity & Authenticator) == Authenticator) {
			value += EntityNameEnum.Authenticator + entitySeparator;
		}

		if((entity & SystemAuthenticatorType) == SystemAuthenticatorType) {
			value += EntityNameEnum.SystemAuthenticatorType + entitySeparator;
		}

		if((entity & Policy) == Policy) {
			value += EntityNameEnum.Policy + entitySeparator;
		}

		if((entity & RegistrationChallenge) == RegistrationChallenge) {
			value += EntityNameEnum.RegistrationChallenge + entitySeparator;
		}

		if((entity & Registration) == Registration) {
			value += EntityNameEnum.Registration + entitySeparator;
		}

		if((entity & Role) == Role) {
			value += EntityNameEnum.Role + entitySeparator;
		}

		if((entity & Sponsorship) == Sponsorship) {
			value += EntityNameEnum.Sponsorship + entitySeparator;
		}

		if((entity & AuthenticatorType) == AuthenticatorType) {
			value += EntityNameEnum.AuthenticatorType + entitySeparator;
		}

		if((entity & Tenant) == Tenant) {
			value += EntityNameEnum.Tenant + entitySeparator;
		}

		if((entity & Token) == Token) {
			value += EntityNameEnum.Token + entitySeparator;
		}

		if((entity & User) == User) {
			value += EntityNameEnum.User + entitySeparator;
		}

		if((entity & Configuration) == Configuration) {
			value += EntityNameEnum.Configuration + entitySeparator;
		}

		if((entity & AuthenticationRequestSensitiveData) == AuthenticationRequestSensitiveData) {
			value += EntityNameEnum.AuthenticationRequestSensitiveData + entitySeparator;
		}

		if((entity & AuthenticatorSensitiveData) == AuthenticatorSensitiveData) {
			value += EntityNameEnum.AuthenticatorSensitiveData + entitySeparator;
		}

		if((entity & UserSensitiveData) == UserSensitiveData) {
			value += EntityNameEnum.UserSensitiveData + entitySeparator;
		}

		if((entity & Statistics) == Statistics) {
			value += EntityNameEnum.Statistics + entitySeparator;
		}

		if((entity & SponsorshipSensitiveData) == SponsorshipSensitiveData) {
			value += EntityNameEnum.SponsorshipSensitiveData + entitySeparator;
		}

		if((entity & DataSampleSensitiveData) == DataSampleSensitiveData) {
			value += EntityNameEnum.DataSampleSensitiveData + entitySeparator;
		}
		
		if((entity & Enrollment) == Enrollment) {
			value += EntityNameEnum.Enrollment + entitySeparator;
		}

		if((entity & DataSample) == DataSample) {
			value += EntityNameEnum.DataSample + entitySeparator;
		}

		// Drop the trailing separator
		if( (null != value) && !value.isEmpty() ) {
			// Removes the final comma; the empty check keeps substring from failing when no bit
			// matched.
			value = value.substring(0, value.length() - 1);
		}
		
		return value;
	}
	
	/**
	 * Same scheme as entitiesFromFlags, but names come out in the order CREATE, DELETE, GET,
	 * UPDATE, BLOCK, UNBLOCK rather than bit order. 6 (UPDATE 2 plus GET 4) gives "GET,UPDATE",
	 * and any mask containing all of 63 gives "*".
	 */
	public static String operationFromFlags(int operation) {

		String value = "";
		
		if((operation & ALL_OPERATIONS) == ALL_OPERATIONS) {
			return operationsAll;
		}
		
		if((operation & CREATE) == CREATE) {
			value = OperationTypeEnum.CREATE + operationSeparator;
		}
		
		if((operation & DELETE) == DELETE) {
			value += OperationTypeEnum.DELETE + operationSeparator;
		}
		
		if((operation & GET) == GET) {
			value += OperationTypeEnum.GET + operationSeparator;
		}
		
		if((operation & UPDATE) == UPDATE) {
			value += OperationTypeEnum.UPDATE + operationSeparator;
		}
		
		if((operation & BLOCK) == BLOCK) {
			value += OperationTypeEnum.BLOCK + operationSeparator;
		}
		
		if((operation & UNBLOCK) == UNBLOCK) {
			value += OperationTypeEnum.UNBLOCK + operationSeparator;
		}
		
		// Drop the trailing separator
		if( (null != value) && !value.isEmpty() ) {
			value = value.substring(0, value.length() - 1);
		}
		
		return value;
	}

	/**
	 * Null returns 0 and exactly "*" returns 63. Otherwise the text is split on commas and each
	 * part is ORed in, so "CREATE,GET" gives 1 | 4 = 5, and a repeated name changes nothing.
	 */
	public static int flagsFromOperation(String operation) {
		int result = 0;
		
		if(null != operation) {
			
			if( operation.equals(operationsAll) ) {
				return ALL_OPERATIONS;
			}
			
			String[] operationParts = operation.split(operationSeparator);
			
			for(String operationPart : operationParts) {
				// valueOf needs an exact, case-sensitive enum name, so a part such as " GET" with
				// a space, "get", or an empty part throws IllegalArgumentException; text from
				// getOperation already has its whitespace removed.
				OperationTypeEnum operationEnum = OperationTypeEnum.valueOf(operationPart);
				switch(operationEnum) {
					case CREATE:
						result = result | CREATE;
						break;
						
					case GET:
						result = result | GET;
						break;
						
					case UPDATE:
						result = result | UPDATE;
						break;
						
					case DELETE:
						result = result | DELETE;
						break;
						
					case BLOCK:
						result = result | BLOCK;
						break;
						
					case UNBLOCK:
						result = result | UNBLOCK;
						break;
					// ALL lands here and adds no bits.
					default:
						break;
				}
			}
		}		
		return result;
	}

	public PermissionSelector getPermissionSelector() {
		return permissionSelector;
	}

	public void setPermissionSelector(PermissionSelector permissionSelector) {
		this.permissionSelector = permissionSelector;
	}
	
	@Override
	public String toString() {
		// Builds entity:operation:selector, with the operation whitespace-stripped;
		// PermissionSelector.toString can throw IllegalStateException for a WITHIN selector
		// without a resource.
		return getEntity() + permissionPartsSeparator + getOperation() + permissionPartsSeparator + getPermissionSelector().toString();
	}
}
