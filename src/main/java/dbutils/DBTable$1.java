package dbutils;

/**
 * Empty class, with no fields, methods or constructors declared.
 */
class DBTable$1 {
}
