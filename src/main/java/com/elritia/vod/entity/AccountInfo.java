/*
 * Empty entity type; it declares no fields, methods or constructors.
 */
package com.elritia.vod.entity;

public class AccountInfo {
}
