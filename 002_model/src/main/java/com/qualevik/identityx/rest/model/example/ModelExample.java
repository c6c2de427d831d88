package com.qualevik.identityx.rest.model.example;

import com.qualevik.identityx.rest.model.pojo.Permission;
import com.qualevik.identityx.rest.model.pojo.PermissionSelector;
import com.qualevik.identityx.rest.model.pojo.RestResource;
import com.qualevik.identityx.rest.model.support.ActivityDefinitionBuilder;

/**
 * Builds an activity definition and a permission scoped to one tenant, and prints both.
 */
public class ModelExample {

    public static void main(String[] args) {
        // One group that needs a face (at a false match rate of 0.01) and a PIN.
        String activityDefinition = ActivityDefinitionBuilder.createANDGroup()
                .withFace(0.01)
                .withPasscode()
                .build();
        System.out.println("Activity definition: " + activityDefinition);

        // Create and read users, within tenant 42 only.
        Permission permission = new Permission();
        permission.setEntity(Permission.entitiesFromFlags(Permission.User));
        permission.setOperation(Permission.operationFromFlags(Permission.CREATE | Permission.GET));
        permission.setPermissionSelector(new PermissionSelector(new RestResource("/api/tenants/42")));
        System.out.println("Permission: " + permission);
    }
}
