<?xml version="1.0" encoding="utf-8"?>
<root>
<timestamp>1736932320</timestamp>
<Call><Id>8</Id><Type>1</Type><Caller>030123456</Caller><Called>987654</Called><CalledNumber>987654</CalledNumber><Name>Anna Beispiel</Name><Device>Mobilteil 1</Device><Port>10</Port><Date>15.01.25 09:12</Date><Duration>0:03</Duration><Path /></Call>
<Call><Id>7</Id><Type>2</Type><Caller>0891234567</Caller><Called>987654</Called><CalledNumber>987654</CalledNumber><Name /><Device /><Port>-1</Port><Date>14.01.25 18:40</Date><Duration>0:00</Duration><Path /></Call>
<Call><Id>6</Id><Type>3</Type><Caller>987654</Caller><Called>01701234567</Called><CallerNumber>987654</CallerNumber><Name>Ben Muster</Name><Device>Mobilteil 1</Device><Port>10</Port><Date>14.01.25 12:05</Date><Duration>0:12</Duration><Path /></Call>
<Call><Id>5</Id><Type>1</Type><Caller>0401234567</Caller><Called>987654</Called><CalledNumber>987654</CalledNumber><Name /><Device>Anrufbeantworter</Device><Port>40</Port><Date>13.01.25 16:22</Date><Duration>0:01</Duration><Path>/download.lua?path=/data/tam/rec/rec.0.000</Path></Call>
<Call><Id>4</Id><Type>1</Type><Caller>0691234567</Caller><Called>987655</Called><CalledNumber>987655</CalledNumber><Name /><Device>Fax</Device><Port>5</Port><Date>13.01.25 10:10</Date><Duration>0:02</Duration><Path>/download.lua?path=/data/fax/13.01.25_10.10_fax.pdf</Path></Call>
<Call><Id>3</Id><Type>2</Type><Caller /><Called>987654</Called><CalledNumber>987654</CalledNumber><Name /><Device /><Port>-1</Port><Date>12.01.25 20:01</Date><Duration>0:00</Duration><Path /></Call>
<Call><Id>2</Id><Type>10</Type><Caller>09001234567</Caller><Called>987654</Called><CalledNumber>987654</CalledNumber><Name /><Device /><Port>-1</Port><Date>12.01.25 11:30</Date><Duration>0:00</Duration><Path /></Call>
<Call><Id>1</Id><Type>3</Type><Caller>987654</Caller><Called>030123456</Called><CallerNumber>987654</CallerNumber><Name>Anna Beispiel</Name><Device>Mobilteil 1</Device><Port>10</Port><Date>11.01.25 08:45</Date><Duration>1:05</Duration><Path /></Call>
</root>
