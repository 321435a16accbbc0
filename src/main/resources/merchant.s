# Talking to the merchant: his shop.
say 商人 face2 right 欢迎光临！出门在外，多带几瓶药总没错。
shop
