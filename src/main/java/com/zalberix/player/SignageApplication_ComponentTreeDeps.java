/*
 * Empty marker class in the application package that declares no members.
 */
package com.zalberix.player;

public final class SignageApplication_ComponentTreeDeps {
}
