package model

/**
  * Crepine object.
  */
case class Crepins(startLevel: Double, //     "Haut Crépiné"
                   endLevel: Double, //       "Bas Crépiné"
                   roof: Double, //           "Toit"
                   basement: Double, //       "Mur"
                   aquifer: Aquifer
                  )
