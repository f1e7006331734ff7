package lime.taxi.key.lib.service.orderservice

/**
 * Order service subtype whose serviceId is always the fixed value 106.
 */
class OrderService6: OrderServiceBase() {
    override val serviceId: Int?
        get() = 106
}
