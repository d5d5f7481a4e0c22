/*
 * Builds Anorm SQL whose named placeholders match column names, e.g. fields Seq("a","b") give
 * VALUES({a},{b}).
 */
package util

import anorm.SQL

object AbstractDao {
  def insert(table: String, fields: Seq[String]) = {
    SQL(s"""INSERT INTO $table(${fields.mkString(",")}) VALUES(${fields.map(field => s"{$field}").mkString(",")})""")
  }

  def update(table: String, fields: Seq[String], condition: String) = {
    SQL(s"""UPDATE $table SET ${fields.map(field => s"$field={$field}").mkString(",")} WHERE $condition={$condition}""")
  }
}
